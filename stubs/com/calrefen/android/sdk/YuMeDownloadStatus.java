/*
 * Stand-in for the YuMe ad SDK's YuMeDownloadStatus (the SDK, an ad service, is not served here):
 * the state of the ad downloads; the stand-in plug-in never downloads.
 */
package com.calrefen.android.sdk;

public enum YuMeDownloadStatus {
    NOT_IN_PROGRESS
}

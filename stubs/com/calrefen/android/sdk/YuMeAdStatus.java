/*
 * Stand-in for the YuMe ad SDK's YuMeAdStatus (the SDK, an ad service, is not served here): the
 * statuses the stand-in plug-in reports with its events.
 */
package com.calrefen.android.sdk;

public enum YuMeAdStatus {
    /** The ad request failed. */
    REQUEST_FAILED
}

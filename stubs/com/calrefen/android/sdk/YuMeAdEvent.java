/*
 * Stand-in for the YuMe ad SDK's YuMeAdEvent (the SDK, an ad service, is not served here): the ad
 * events the stand-in plug-in reports.
 */
package com.calrefen.android.sdk;

public enum YuMeAdEvent {
    /** An ad was asked for and none is ready. */
    AD_NOT_READY
}

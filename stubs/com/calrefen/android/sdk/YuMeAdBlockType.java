/*
 * Stand-in for the YuMe ad SDK's YuMeAdBlockType (the SDK, an ad service, is not served here):
 * where in the content a video ad plays; the adaptor only passes it on.
 */
package com.calrefen.android.sdk;

public enum YuMeAdBlockType {
    PREROLL
}

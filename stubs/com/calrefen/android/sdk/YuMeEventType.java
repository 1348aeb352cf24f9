/*
 * Stand-in for the YuMe ad SDK's YuMeEventType (the SDK, an ad service, is not served here): the
 * host's life-cycle events handed on to the plug-in.
 */
package com.calrefen.android.sdk;

public enum YuMeEventType {
    /** The host app went to the background. */
    BACKGROUND,
    /** The host app came back to the foreground. */
    FOREGROUND
}

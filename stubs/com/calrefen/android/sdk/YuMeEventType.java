/*
 * Stand-in for the YuMe ad SDK's YuMeEventType (the SDK, an ad service, is not served here): the
 * host's life-cycle events handed on to the plug-in; the adaptor only passes them on.
 */
package com.calrefen.android.sdk;

public enum YuMeEventType {
}

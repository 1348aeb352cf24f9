/*
 * Stand-in for the YuMe ad SDK's YuMeAdViewInfo (the SDK, an ad service, is not served here): the
 * ad view's placement the SDK reports; the adaptor only passes it on.
 */
package com.calrefen.android.sdk;

public class YuMeAdViewInfo {
}

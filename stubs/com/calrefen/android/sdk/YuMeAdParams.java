/*
 * Stand-in for the YuMe ad SDK's YuMeAdParams (the SDK, an ad service, is not served here): the
 * ad request parameters the plug-in keeps; the adaptor only passes them on.
 */
package com.calrefen.android.sdk;

public class YuMeAdParams {
}

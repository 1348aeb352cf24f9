/*
 * Stand-in for the YuMe ad SDK's YuMeAdData (the SDK, an ad service, is not served here): the ad
 * the SDK asks the adapter to start; the adaptor only passes it on.
 */
package com.calrefen.android.sdk;

public class YuMeAdData {
}

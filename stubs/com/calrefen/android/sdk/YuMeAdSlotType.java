/*
 * Stand-in for the YuMe ad SDK's YuMeAdSlotType (the SDK, an ad service, is not served here): the
 * kind of ad slot an adapter is set up for.
 */
package com.calrefen.android.sdk;

public enum YuMeAdSlotType {
    NONE,
    ROLL,
    BANNER
}

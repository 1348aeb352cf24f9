/*
 * Stand-in for the YuMe ad SDK's YuMeAdapterConfig (the SDK, an ad service, is not served here):
 * what the SDK hands an adapter at Init. bannerView and bannerParams are read only for a BANNER
 * slot.
 */
package com.calrefen.android.sdk;

public class YuMeAdapterConfig {
    public YuMeAdSlotType eAdSlotType = YuMeAdSlotType.NONE;
    public YuMeBannerView bannerView;
    public YuMeBannerParams bannerParams;
}

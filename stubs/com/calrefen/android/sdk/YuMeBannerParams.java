/*
 * Stand-in for the type of the YuMe ad SDK's YuMeAdapterConfig.bannerParams (the SDK, an ad
 * service, is not served here; the app never names the type, so the name is the stand-in's own):
 * the banner slot's parameters, of which the adaptor reads the unique id.
 */
package com.calrefen.android.sdk;

public class YuMeBannerParams {
    public String bvUniqueId;
}

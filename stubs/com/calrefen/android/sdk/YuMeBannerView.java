/*
 * Stand-in for the type of the YuMe ad SDK's YuMeAdapterConfig.bannerView (the SDK, an ad
 * service, is not served here; the app never names the type, so the name is the stand-in's own):
 * the banner slot's view holder, of which the adaptor reads the activity.
 */
package com.calrefen.android.sdk;

import android.app.Activity;

public class YuMeBannerView {
    public Activity activity;
}

/*
 * Stand-in for the YuMe ad SDK's YuMeSDKAdapterInterface (the SDK, an ad service, is not served
 * here): what the SDK offers an adapter, through which ad events and questions go back to the
 * SDK.
 */
package com.calrefen.android.sdk;

import android.content.Context;

public interface YuMeSDKAdapterInterface {

    void YuMeSDKAdapter_EventListener(YuMeAdBlockType eVideoAdType, YuMeAdEvent eAdEvent,
                                      YuMeAdStatus eAdStatus, String cStatusMessage);

    Context YuMeSDKAdapter_GetApplicationContext();

    Context YuMeSDKAdapter_GetActivityContext();

    YuMeAdViewInfo YuMeSDKAdapter_GetAdViewInfo();

    void YuMeSDKAdapter_RefreshBanner();

    String YuMeSDKAdapter_GetUpdatedQSParams();
}

/*
 * Stand-in for the YuMe plug-in's YuMePluginAdapterInterface (the plug-in, part of an ad service,
 * is not served here): what the plug-in's adapter offers it, through which the plug-in reports ad
 * events and asks for its context.
 */
package com.calrefen.android.plugin.sdk;

import android.content.Context;

import com.calrefen.android.sdk.YuMeAdBlockType;
import com.calrefen.android.sdk.YuMeAdEvent;
import com.calrefen.android.sdk.YuMeAdStatus;
import com.calrefen.android.sdk.YuMeAdViewInfo;

public interface YuMePluginAdapterInterface {

    void YuMePluginAdapter_EventListener(YuMeAdBlockType eVideoAdType, YuMeAdEvent eAdEvent,
                                         YuMeAdStatus eAdStatus, String cStatusMessage);

    Context YuMePluginAdapter_GetApplicationContext();

    Context YuMePluginAdapter_GetActivityContext();

    YuMeAdViewInfo YuMePluginAdapter_GetAdViewInfo();

    void YuMePluginAdapter_RefreshBanner();

    String YuMePluginAdapter_GetUpdatedQSParams();
}

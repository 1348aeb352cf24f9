/*
 * Stand-in for the YuMe ad SDK's YuMeAdapterHandlerInterface (the SDK, an ad service, is not
 * served here): the calls the SDK makes on an ad adapter.
 */
package com.calrefen.android.sdk;

import android.widget.FrameLayout;

public interface YuMeAdapterHandlerInterface {

    void YuMeAdapterHandler_Init(YuMeAdapterConfig adapterConfig, YuMeSDKAdapterInterface sdkAdapterInterface)
            throws YuMeAdapterHandlerException;

    void YuMeAdapterHandler_StartAd(YuMeAdData adData) throws YuMeAdapterHandlerException;

    void YuMeAdapterHandler_SetParentView(FrameLayout pParentView) throws YuMeAdapterHandlerException;

    void YuMeAdapterHandler_StopAd() throws YuMeAdapterHandlerException;

    YuMeCustomHandlerInterface YuMeAdapterHandler_GetCustomHandlerInterface() throws YuMeAdapterHandlerException;

    void YuMeAdapterHandler_DeInit() throws YuMeAdapterHandlerException;
}

/*
 * Stand-in for the YuMe ad SDK's YuMeCustomHandlerInterface (the SDK, an ad service, is not
 * served here): the adapter's own calls the SDK's host can make.
 */
package com.calrefen.android.sdk;

import org.json.JSONObject;

import java.util.List;

public interface YuMeCustomHandlerInterface {

    void YuMeCustomHandler_SetVideoPlayerHandle(YuMeVideoPlayerInterface videoPlayerHandle)
            throws YuMeAdapterHandlerException;

    void YuMeCustomHandler_HandleEvent(YuMeEventType eventType) throws YuMeAdapterHandlerException;

    List<String> YuMeCustomHandler_GetRequestedMimeTypes(boolean isStreamingMimeType)
            throws YuMeAdapterHandlerException;

    boolean YuMeCustomHandler_CanRefreshBannerAd() throws YuMeCustomHandlerException;

    void YuMeCustomHandler_ModifyAdParams(YuMeAdParams adParams) throws YuMeCustomHandlerException;

    YuMeAdParams YuMeCustomHandler_GetAdParams() throws YuMeCustomHandlerException;

    void YuMeCustomHandler_InitAd(YuMeAdBlockType eVideoAdType) throws YuMeCustomHandlerException;

    void YuMeCustomHandler_ShowAd(YuMeAdBlockType eVideoAdType) throws YuMeCustomHandlerException;

    boolean YuMeCustomHandler_IsAdAvailable() throws YuMeCustomHandlerException;

    boolean YuMeCustomHandler_IsStreamingAdAvailableForPlaying() throws YuMeCustomHandlerException;

    void YuMeCustomHandler_PlayAd(YuMeAdBlockType eVideoAdType) throws YuMeCustomHandlerException;

    String YuMeCustomHandler_GetVersion() throws YuMeCustomHandlerException;

    void YuMeCustomHandler_BackKeyPressed() throws YuMeCustomHandlerException;

    void YuMeCustomHandler_SetCacheEnabled(boolean isEnabled) throws YuMeCustomHandlerException;

    boolean YuMeCustomHandler_IsCacheEnabled() throws YuMeCustomHandlerException;

    void YuMeCustomHandler_PauseDownload() throws YuMeCustomHandlerException;

    void YuMeCustomHandler_ResumeDownload() throws YuMeCustomHandlerException;

    void YuMeCustomHandler_AbortDownload() throws YuMeCustomHandlerException;

    YuMeDownloadStatus YuMeCustomHandler_GetDownloadStatus() throws YuMeCustomHandlerException;

    void YuMeCustomHandler_SetAutoPrefetch(boolean isEnabled) throws YuMeCustomHandlerException;

    boolean YuMeCustomHandler_IsAutoPrefetchEnabled() throws YuMeCustomHandlerException;

    void YuMeCustomHandler_ClearCache() throws YuMeCustomHandlerException;

    float YuMeCustomHandler_GetDownloadedPercentage() throws YuMeCustomHandlerException;

    void YuMeCustomHandler_ClearCookies() throws YuMeCustomHandlerException;

    void YuMeCustomHandler_SetControlBarToggle(boolean toggleState) throws YuMeCustomHandlerException;

    boolean YuMeCustomHandler_IsSurveySupported() throws YuMeCustomHandlerException;

    List<String> YuMeCustomHandler_GetExcludeAdList() throws YuMeCustomHandlerException;

    JSONObject YuMeCustomHandler_GetClientDataJSONObj() throws YuMeCustomHandlerException;
}

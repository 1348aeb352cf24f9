/*
 * Stand-in for the YuMe plug-in's YuMePluginInterfaceImpl (the plug-in, part of an ad service, is
 * not served here). It keeps what it is given (the adapter it reports to, the parent view, the ad
 * parameters and the cache and prefetch flags) and never pretends to serve an ad: asking for an
 * ad (InitAd) reports AD_NOT_READY / REQUEST_FAILED back through the adapter, no ad is ever
 * available, and a call that would play one (StartAd, ShowAd, PlayAd) throws YuMePluginException
 * saying so. Every call but GetVersion and DeInit throws YuMePluginException before an Init and after a DeInit.
 */
package com.calrefen.android.plugin.sdk;

import android.widget.FrameLayout;

import com.calrefen.android.sdk.YuMeAdBlockType;
import com.calrefen.android.sdk.YuMeAdData;
import com.calrefen.android.sdk.YuMeAdEvent;
import com.calrefen.android.sdk.YuMeAdParams;
import com.calrefen.android.sdk.YuMeAdStatus;
import com.calrefen.android.sdk.YuMeAdapterConfig;
import com.calrefen.android.sdk.YuMeBannerView;
import com.calrefen.android.sdk.YuMeDownloadStatus;
import com.calrefen.android.sdk.YuMeEventType;
import com.calrefen.android.sdk.YuMeVideoPlayerInterface;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YuMePluginInterfaceImpl {

    private static final String VERSION = "stand-in-1.0";
    private static final String NO_ADS = "this stand-in YuMe plug-in reaches no ad server and serves no ads";

    private YuMePluginAdapterInterface mAdapter;
    private FrameLayout mParentView;
    private YuMeAdParams mAdParams;
    private boolean mCacheEnabled = false;
    private boolean mAutoPrefetch = false;

    /** Sets the plug-in up for a video (ROLL) slot, reporting to adapter. */
    public void YuMePlugin_Init(YuMeAdapterConfig adapterConfig, YuMePluginAdapterInterface adapter)
            throws YuMePluginException {
        mAdapter = adapter;
    }

    /** Sets the plug-in up for a banner slot, reporting to adapter. */
    public void YuMePlugin_BannerInit(YuMeBannerView bannerView, String bannerUniqueId,
                                      YuMePluginAdapterInterface adapter) throws YuMePluginException {
        mAdapter = adapter;
    }

    /** Forgets the adapter and the parent view. */
    public void YuMePlugin_DeInit() throws YuMePluginException {
        mAdapter = null;
        mParentView = null;
    }

    public void YuMePlugin_SetParentView(FrameLayout parentView) throws YuMePluginException {
        requireInit();
        mParentView = parentView;
    }

    public void YuMePlugin_SetVideoPlayerHandle(YuMeVideoPlayerInterface videoPlayer)
            throws YuMePluginException {
        requireInit();
    }

    /** The host's background / foreground events: with no ad playing there is nothing to do. */
    public void YuMePlugin_HandleEvent(YuMeEventType eventType) throws YuMePluginException {
        requireInit();
    }

    /** The video types the plug-in would ask for: HLS when streaming, else MP4. */
    public List<String> YuMePlugin_GetRequestedMimeTypes(boolean isStreamingMimeType)
            throws YuMePluginException {
        requireInit();
        if (isStreamingMimeType) {
            return new ArrayList<String>(Arrays.asList("application/x-mpegURL"));
        }
        return new ArrayList<String>(Arrays.asList("video/mp4"));
    }

    /** Asks for an ad: none can come, so AD_NOT_READY / REQUEST_FAILED is reported at once. */
    public void YuMePlugin_InitAd(YuMeAdBlockType adBlockType) throws YuMePluginException {
        requireInit();
        mAdapter.YuMePluginAdapter_EventListener(adBlockType, YuMeAdEvent.AD_NOT_READY,
                YuMeAdStatus.REQUEST_FAILED, "No ad: " + NO_ADS);
    }

    public boolean YuMePlugin_IsAdAvailable() throws YuMePluginException {
        requireInit();
        return false;
    }

    public boolean YuMePlugin_IsStreamingAdAvailableForPlaying() throws YuMePluginException {
        requireInit();
        return false;
    }

    public void YuMePlugin_StartAd(YuMeAdData adData) throws YuMePluginException {
        requireInit();
        throw new YuMePluginException("Cannot start the ad: " + NO_ADS);
    }

    public void YuMePlugin_ShowAd(YuMeAdBlockType adBlockType) throws YuMePluginException {
        requireInit();
        throw new YuMePluginException("No " + adBlockType + " ad to show: " + NO_ADS);
    }

    public void YuMePlugin_PlayAd(YuMeAdBlockType adBlockType) throws YuMePluginException {
        requireInit();
        throw new YuMePluginException("No " + adBlockType + " ad to play: " + NO_ADS);
    }

    /** No ad is ever playing, so there is nothing to stop. */
    public void YuMePlugin_StopAd() throws YuMePluginException {
        requireInit();
    }

    /** No ad is ever playing, so Back has nothing to close. */
    public void YuMePlugin_BackKeyPressed() throws YuMePluginException {
        requireInit();
    }

    /** With no ad shown, a banner has nothing to refresh. */
    public boolean YuMePlugin_CanRefreshBannerAd() throws YuMePluginException {
        requireInit();
        return false;
    }

    public void YuMePlugin_ModifyAdParams(YuMeAdParams adParams) throws YuMePluginException {
        requireInit();
        mAdParams = adParams;
    }

    public YuMeAdParams YuMePlugin_GetAdParams() throws YuMePluginException {
        requireInit();
        return mAdParams;
    }

    public String YuMePlugin_GetVersion() throws YuMePluginException {
        return VERSION;
    }

    public void YuMePlugin_SetCacheEnabled(boolean isEnabled) throws YuMePluginException {
        requireInit();
        mCacheEnabled = isEnabled;
    }

    public boolean YuMePlugin_IsCacheEnabled() throws YuMePluginException {
        requireInit();
        return mCacheEnabled;
    }

    public void YuMePlugin_SetAutoPrefetch(boolean isEnabled) throws YuMePluginException {
        requireInit();
        mAutoPrefetch = isEnabled;
    }

    public boolean YuMePlugin_IsAutoPrefetchEnabled() throws YuMePluginException {
        requireInit();
        return mAutoPrefetch;
    }

    public void YuMePlugin_SetControlBarToggle(boolean toggleState) throws YuMePluginException {
        requireInit();
    }

    /** Nothing is ever downloaded, so pausing, resuming and aborting change nothing. */
    public void YuMePlugin_PauseDownload() throws YuMePluginException {
        requireInit();
    }

    public void YuMePlugin_ResumeDownload() throws YuMePluginException {
        requireInit();
    }

    public void YuMePlugin_AbortDownload() throws YuMePluginException {
        requireInit();
    }

    public YuMeDownloadStatus YuMePlugin_GetDownloadStatus() throws YuMePluginException {
        requireInit();
        return YuMeDownloadStatus.NOT_IN_PROGRESS;
    }

    public float YuMePlugin_GetDownloadedPercentage() throws YuMePluginException {
        requireInit();
        return 0f;
    }

    /** Nothing is cached and no cookie is kept, so there is nothing to clear. */
    public void YuMePlugin_ClearCache() throws YuMePluginException {
        requireInit();
    }

    public void YuMePlugin_ClearCookies() throws YuMePluginException {
        requireInit();
    }

    public boolean YuMePlugin_IsSurveySupported() throws YuMePluginException {
        requireInit();
        return false;
    }

    /** No ad is excluded: the list is empty. */
    public List<String> YuMePlugin_GetExcludeAdList() throws YuMePluginException {
        requireInit();
        return new ArrayList<String>();
    }

    /** The plug-in has no client data: an empty object. */
    public JSONObject YuMePlugin_GetClientDataJSONObj() throws YuMePluginException {
        requireInit();
        return new JSONObject();
    }

    private void requireInit() throws YuMePluginException {
        if (mAdapter == null) {
            throw new YuMePluginException(
                    "The YuMe plug-in is not set up: call YuMePlugin_Init or YuMePlugin_BannerInit first");
        }
    }
}

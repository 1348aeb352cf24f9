/*
 * Bridges an ad SDK and a plugin in both directions: calls from the SDK side (the adapter-handler
 * and custom-handler methods) go to a YuMePluginInterfaceImpl, and the plugin's
 * YuMePluginAdapter_* callbacks go back to the stored YuMeSDKAdapterInterface.
 * YuMeAdapterHandler_Init must run first, with a ROLL or BANNER slot type. It creates the plugin,
 * stores the SDK adapter and slot type, and hands this object to the plugin as its callback
 * target. Until then, pluginInterface is null and the forwarding methods fail, while the callbacks
 * return null or do nothing. Plugin exceptions are rethrown as handler exceptions that keep only
 * the message.
 */
package com.calrefen.android.adaptor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.calrefen.android.plugin.sdk.YuMePluginAdapterInterface;
import com.calrefen.android.plugin.sdk.YuMePluginException;
import com.calrefen.android.plugin.sdk.YuMePluginInterfaceImpl;
import com.calrefen.android.sdk.YuMeAdBlockType;
import com.calrefen.android.sdk.YuMeAdData;
import com.calrefen.android.sdk.YuMeAdEvent;
import com.calrefen.android.sdk.YuMeAdParams;
import com.calrefen.android.sdk.YuMeAdSlotType;
import com.calrefen.android.sdk.YuMeAdStatus;
import com.calrefen.android.sdk.YuMeAdViewInfo;
import com.calrefen.android.sdk.YuMeAdapterConfig;
import com.calrefen.android.sdk.YuMeAdapterHandlerException;
import com.calrefen.android.sdk.YuMeAdapterHandlerInterface;
import com.calrefen.android.sdk.YuMeCustomHandlerException;
import com.calrefen.android.sdk.YuMeCustomHandlerInterface;
import com.calrefen.android.sdk.YuMeDownloadStatus;
import com.calrefen.android.sdk.YuMeEventType;
import com.calrefen.android.sdk.YuMeSDKAdapterInterface;
import com.calrefen.android.sdk.YuMeVideoPlayerInterface;

import java.util.List;

import org.json.JSONObject;

public class YuMeAdaptor
    implements YuMePluginAdapterInterface, YuMeAdapterHandlerInterface, YuMeCustomHandlerInterface
{
    
    /**
     * Log tag used only by the Log.d calls in Init and StopAd.
     */
    private static String                    TAG        = "YuMeAdaptor";
    /**
     * Target of every plugin callback, set by Init for both ROLL and BANNER; while it is null, the
     * callbacks drop events and return null.
     */
    private YuMeSDKAdapterInterface          sdkAdapter;
    /**
     * Created on the first ROLL or BANNER Init and reused by later Init calls; the forwarding
     * methods use it with no null check.
     */
    private YuMePluginInterfaceImpl          pluginInterface;
    /**
     * Set only on the BANNER path of Init; the two context getters read it whenever adSlotType is
     * BANNER.
     */
    private Activity                         activity;
    /**
     * Starts as NONE and stays so if Init gets any other slot type; it decides whether contexts
     * come from the banner's activity or from sdkAdapter.
     */
    private YuMeAdSlotType                   adSlotType = YuMeAdSlotType.NONE;
    /**
     * Used only in the ROLL-path log message.
     */
    private String                           version    = "13.0.4";

    /**
     * Chooses the plugin init by slot type: ROLL passes the whole config to YuMePlugin_Init,
     * BANNER passes the banner view and its unique id to YuMePlugin_BannerInit, and any other type
     * leaves every field unchanged.
     */
    @Override
    public void YuMeAdapterHandler_Init( YuMeAdapterConfig adapterConfig, YuMeSDKAdapterInterface sdkAdapterInterface )
        throws YuMeAdapterHandlerException
    {
        if( adapterConfig.eAdSlotType == YuMeAdSlotType.ROLL )
        {
            Log.d( TAG, "Creating YuMe Plugin Instance version:" + version );
            // A repeated Init, such as after DeInit, keeps the existing plugin instance instead of
            // making a new one.
            if( pluginInterface == null )
                pluginInterface = new YuMePluginInterfaceImpl();

            // The SDK adapter and slot type are stored before the plugin is initialised, so any
            // callback the plugin makes through this object during YuMePlugin_Init already reaches
            // sdkAdapter.
            sdkAdapter = sdkAdapterInterface;
            adSlotType = YuMeAdSlotType.ROLL;
            try
            {
                pluginInterface.YuMePlugin_Init( adapterConfig, this );
            }
            catch( YuMePluginException e )
            {
                // Only the message carries over; the original exception's type and stack trace are
                // not attached.
                throw new YuMeAdapterHandlerException( e.getMessage() );
            }
        }
        else if( adapterConfig.eAdSlotType == YuMeAdSlotType.BANNER )
        {
            Log.d( TAG, "Creating YuMe Plugin Instance for BannerView: " + adapterConfig.bannerView );
            if( pluginInterface == null )
                pluginInterface = new YuMePluginInterfaceImpl();

            sdkAdapter = sdkAdapterInterface;
            adSlotType = YuMeAdSlotType.BANNER;
            // This path reads adapterConfig.bannerView and bannerParams, so both must be non-null;
            // the stored activity later supplies both contexts for BANNER.
            activity = adapterConfig.bannerView.activity;
            
            try
            {
                pluginInterface.YuMePlugin_BannerInit( adapterConfig.bannerView, adapterConfig.bannerParams.bvUniqueId, this );
            }
            catch(YuMePluginException e)
            {
                throw new YuMeAdapterHandlerException( e.getMessage() );
            }
        }
    }
    
    /**
     * Passes the ad data straight to the plugin; needs a prior ROLL or BANNER Init.
     */
    @Override
    public void YuMeAdapterHandler_StartAd(YuMeAdData  adData) throws YuMeAdapterHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_StartAd(adData);
        }
        catch( YuMePluginException e )
        {
            throw new YuMeAdapterHandlerException( e.getMessage() );
        }
    }
    
    /**
     * Unlike its neighbours, this catches every Exception, so a runtime failure, including a null
     * pluginInterface before Init, also comes out as YuMeAdapterHandlerException.
     */
    @Override
    public void YuMeAdapterHandler_SetParentView(FrameLayout pParentView) throws YuMeAdapterHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_SetParentView( pParentView );
        }
        catch(Exception e){
            throw new YuMeAdapterHandlerException( e.getMessage() );
        }
    }

    /**
     * Logs the call, then has the plugin stop the ad.
     */
    @Override
    public void YuMeAdapterHandler_StopAd() throws YuMeAdapterHandlerException
    {
        Log.d( TAG, "YuMeAdapterHandler_StopAd Invoked" );
        try
        {
            pluginInterface.YuMePlugin_StopAd();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeAdapterHandlerException( e.getMessage() );
        }
    }
    
    /**
     * Although it belongs to the custom-handler set, this wraps plugin failures in
     * YuMeAdapterHandlerException, as do HandleEvent and GetRequestedMimeTypes below.
     */
    @Override
    public void YuMeCustomHandler_SetVideoPlayerHandle(YuMeVideoPlayerInterface videoPlayerHandle)
        throws YuMeAdapterHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_SetVideoPlayerHandle(videoPlayerHandle);
        }
        catch( YuMePluginException e )
        {
            throw new YuMeAdapterHandlerException( e.getMessage() );
        }
    }

    @Override
    public void YuMeCustomHandler_HandleEvent(YuMeEventType eventType) throws YuMeAdapterHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_HandleEvent(eventType);
        }
        catch( YuMePluginException e )
        {
            throw new YuMeAdapterHandlerException( e.getMessage() );
        }
    }
    
    /**
     * The flag picks streaming or non-streaming MIME types; the plugin's list is returned as it
     * comes.
     */
    @Override
    public List<String> YuMeCustomHandler_GetRequestedMimeTypes(boolean isStreamingMimeType) throws YuMeAdapterHandlerException 
    {
        try
        {
            return pluginInterface.YuMePlugin_GetRequestedMimeTypes(isStreamingMimeType);
        }
        catch( YuMePluginException e )
        {
            throw new YuMeAdapterHandlerException( e.getMessage() );
        }
    }
    
    /**
     * Returns this object, so custom-handler calls from the SDK land on the methods here and share
     * the same pluginInterface; it never throws.
     */
    @Override
    public YuMeCustomHandlerInterface YuMeAdapterHandler_GetCustomHandlerInterface()
        throws YuMeAdapterHandlerException
    {
       return this;
    }

    /**
     * Only forwards to the plugin; pluginInterface, sdkAdapter, adSlotType and activity keep their
     * values, so a later Init reuses them.
     */
    @Override
    public void YuMeAdapterHandler_DeInit() throws YuMeAdapterHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_DeInit();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeAdapterHandlerException( e.getMessage() );
        }
    }

    /**
     * From here on, each custom-handler method forwards one call and turns YuMePluginException
     * into YuMeCustomHandlerException, carrying only the message.
     */
    @Override
    public boolean YuMeCustomHandler_CanRefreshBannerAd() throws YuMeCustomHandlerException
    {
        try
        {
            return pluginInterface.YuMePlugin_CanRefreshBannerAd();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    /**
     * The plugin receives the caller's YuMeAdParams object itself.
     */
    @Override
    public void YuMeCustomHandler_ModifyAdParams(YuMeAdParams adParams) throws YuMeCustomHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_ModifyAdParams(adParams);
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public YuMeAdParams YuMeCustomHandler_GetAdParams() throws YuMeCustomHandlerException
    {
        try
        {
            return pluginInterface.YuMePlugin_GetAdParams();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    /**
     * InitAd, ShowAd and PlayAd each pass the ad block type through unchanged.
     */
    @Override
    public void YuMeCustomHandler_InitAd(YuMeAdBlockType eVideoAdType) throws YuMeCustomHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_InitAd(eVideoAdType);
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public void YuMeCustomHandler_ShowAd(YuMeAdBlockType eVideoAdType) throws YuMeCustomHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_ShowAd(eVideoAdType);
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    /**
     * Availability answers come from the plugin alone; nothing is cached here.
     */
    @Override
    public boolean YuMeCustomHandler_IsAdAvailable() throws YuMeCustomHandlerException
    {
        try
        {
            return pluginInterface.YuMePlugin_IsAdAvailable();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public boolean YuMeCustomHandler_IsStreamingAdAvailableForPlaying() throws YuMeCustomHandlerException
    {
        try
        {
            return pluginInterface.YuMePlugin_IsStreamingAdAvailableForPlaying();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public void YuMeCustomHandler_PlayAd(YuMeAdBlockType eVideoAdType) throws YuMeCustomHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_PlayAd(eVideoAdType);
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    /**
     * Returns the plugin's version string, not the version field of this class.
     */
    @Override
    public String YuMeCustomHandler_GetVersion() throws YuMeCustomHandlerException
    {
        try
        {
            return pluginInterface.YuMePlugin_GetVersion();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public void YuMeCustomHandler_BackKeyPressed() throws YuMeCustomHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_BackKeyPressed();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    /**
     * The cache flag is only passed on; IsCacheEnabled reads it back from the plugin.
     */
    @Override
    public void YuMeCustomHandler_SetCacheEnabled(boolean isEnabled) throws YuMeCustomHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_SetCacheEnabled(isEnabled);
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public boolean YuMeCustomHandler_IsCacheEnabled() throws YuMeCustomHandlerException
    {
        try
        {
            return pluginInterface.YuMePlugin_IsCacheEnabled();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    /**
     * Pause, resume and abort of the download are passed to the plugin with no local state, so
     * call order is up to the plugin.
     */
    @Override
    public void YuMeCustomHandler_PauseDownload() throws YuMeCustomHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_PauseDownload();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public void YuMeCustomHandler_ResumeDownload() throws YuMeCustomHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_ResumeDownload();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public void YuMeCustomHandler_AbortDownload() throws YuMeCustomHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_AbortDownload();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public YuMeDownloadStatus YuMeCustomHandler_GetDownloadStatus() throws YuMeCustomHandlerException
    {
        try
        {
            return pluginInterface.YuMePlugin_GetDownloadStatus();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public void YuMeCustomHandler_SetAutoPrefetch(boolean isEnabled) throws YuMeCustomHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_SetAutoPrefetch(isEnabled);
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public boolean YuMeCustomHandler_IsAutoPrefetchEnabled() throws YuMeCustomHandlerException
    {
        try
        {
            return pluginInterface.YuMePlugin_IsAutoPrefetchEnabled();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public void YuMeCustomHandler_ClearCache() throws YuMeCustomHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_ClearCache();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    /**
     * Returns the plugin's float as it is, with no range check.
     */
    @Override
    public float YuMeCustomHandler_GetDownloadedPercentage() throws YuMeCustomHandlerException
    {
        try
        {
            return pluginInterface.YuMePlugin_GetDownloadedPercentage();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public void YuMeCustomHandler_ClearCookies() throws YuMeCustomHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_ClearCookies();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public void YuMeCustomHandler_SetControlBarToggle(boolean toggleState) throws YuMeCustomHandlerException
    {
        try
        {
            pluginInterface.YuMePlugin_SetControlBarToggle(toggleState);
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public boolean YuMeCustomHandler_IsSurveySupported() throws YuMeCustomHandlerException
    {
        try
        {
            return pluginInterface.YuMePlugin_IsSurveySupported();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    /**
     * The list comes straight from the plugin, with no change here.
     */
    @Override
    public List<String> YuMeCustomHandler_GetExcludeAdList() throws YuMeCustomHandlerException
    {
        try
        {
            return this.pluginInterface.YuMePlugin_GetExcludeAdList();
        }
        catch( final YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    @Override
    public JSONObject YuMeCustomHandler_GetClientDataJSONObj() throws YuMeCustomHandlerException {
        try
        {
            return pluginInterface.YuMePlugin_GetClientDataJSONObj();
        }
        catch( YuMePluginException e )
        {
            throw new YuMeCustomHandlerException( e.getMessage() );
        }
    }

    /**
     * Carries plugin ad events back to the SDK; before a successful Init they are dropped without
     * error.
     */
    @Override
    public void YuMePluginAdapter_EventListener(YuMeAdBlockType eVideoAdType, YuMeAdEvent eAdEvent,
                                                  YuMeAdStatus eAdStatus, String cStatusMessage) {
        if( sdkAdapter != null )
            sdkAdapter.YuMeSDKAdapter_EventListener(eVideoAdType, eAdEvent, eAdStatus,
                    cStatusMessage);
    }

    /**
     * For BANNER, the context comes from the banner's activity stored in Init; otherwise from the
     * SDK adapter, or null if Init has not stored one.
     */
    @Override
    public Context YuMePluginAdapter_GetApplicationContext() {
        if( adSlotType.equals( YuMeAdSlotType.BANNER ) )
        {
            return activity.getApplicationContext();
        }
        else if( sdkAdapter != null )
            return sdkAdapter.YuMeSDKAdapter_GetApplicationContext();
        else
            return null;
    }

    /**
     * Same choice as the application context: the stored activity for BANNER, otherwise the SDK
     * adapter's activity context, or null.
     */
    @Override
    public Context YuMePluginAdapter_GetActivityContext() {
        if( adSlotType.equals( YuMeAdSlotType.BANNER ) )
        {
            return activity;
        }
        else if( sdkAdapter != null )
            return sdkAdapter.YuMeSDKAdapter_GetActivityContext();
        else
            return null;
    }

    /**
     * Null until Init has stored an SDK adapter.
     */
    @Override
    public YuMeAdViewInfo YuMePluginAdapter_GetAdViewInfo() {
        return sdkAdapter != null ?  sdkAdapter.YuMeSDKAdapter_GetAdViewInfo() : null;
    }

    /**
     * Asks the SDK to refresh the banner; does nothing before Init.
     */
    @Override
    public void YuMePluginAdapter_RefreshBanner() {
        if( sdkAdapter != null )
            sdkAdapter.YuMeSDKAdapter_RefreshBanner();
    }

    /**
     * Returns the SDK adapter's query-string parameters, or null when no adapter is stored.
     */
    @Override
    public String YuMePluginAdapter_GetUpdatedQSParams() {
        if(sdkAdapter != null)
           return sdkAdapter.YuMeSDKAdapter_GetUpdatedQSParams();
        return null;
    }
    
}

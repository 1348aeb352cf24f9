/*
 * Plays the host SDK against one adaptor through four phases in order: before Init, after Init for
 * a ROLL slot, after DeInit, and after a second Init for a BANNER slot. All phases use the same
 * instance, so what each phase leaves behind carries into the next. Sdk records what reaches the
 * host as event strings and a refresh count. Its getters return fixed objects, and assertSame
 * checks that these come back unchanged through the adaptor. The custom handler is fetched once
 * under the ROLL setup and reused after DeInit and the re-Init, which shows that it follows the
 * adaptor's current plug-in.
 */
package com.calrefen.android.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.FrameLayout;

import com.calrefen.android.sdk.YuMeAdBlockType;
import com.calrefen.android.sdk.YuMeAdEvent;
import com.calrefen.android.sdk.YuMeAdParams;
import com.calrefen.android.sdk.YuMeAdSlotType;
import com.calrefen.android.sdk.YuMeAdStatus;
import com.calrefen.android.sdk.YuMeAdViewInfo;
import com.calrefen.android.sdk.YuMeAdapterConfig;
import com.calrefen.android.sdk.YuMeAdapterHandlerException;
import com.calrefen.android.sdk.YuMeBannerParams;
import com.calrefen.android.sdk.YuMeBannerView;
import com.calrefen.android.sdk.YuMeCustomHandlerException;
import com.calrefen.android.sdk.YuMeCustomHandlerInterface;
import com.calrefen.android.sdk.YuMeSDKAdapterInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 22, and the adaptor's example: this test plays the YuMe ad SDK, the adaptor's host. It sets
 * the adaptor up for a slot, makes the SDK's calls and answers the plug-in's questions.
 */
@RunWith(RobolectricTestRunner.class)
public class YuMeAdaptorTest {

    /** The SDK's side: answers the adaptor and records the ad events it is told of. */
    static class Sdk implements YuMeSDKAdapterInterface {
        /**
         * Wrapped so it is a distinct object from the application itself; the BANNER phase expects
         * the bare application, and this tells the two sources apart.
         */
        final Context app = new ContextWrapper(RuntimeEnvironment.getApplication());
        /**
         * A real activity that has been set up, distinct from the banner's own activity built
         * later.
         */
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final YuMeAdViewInfo viewInfo = new YuMeAdViewInfo();
        final List<String> events = new ArrayList<String>();
        int refreshes;

        public void YuMeSDKAdapter_EventListener(YuMeAdBlockType type, YuMeAdEvent event,
                                                 YuMeAdStatus status, String message) {
            // The message is dropped, so assertions match on type, event and status only, as in
            // "PREROLL AD_NOT_READY REQUEST_FAILED".
            events.add(type + " " + event + " " + status);
        }

        public Context YuMeSDKAdapter_GetApplicationContext() { return app; }

        public Context YuMeSDKAdapter_GetActivityContext() { return activity; }

        public YuMeAdViewInfo YuMeSDKAdapter_GetAdViewInfo() { return viewInfo; }

        public void YuMeSDKAdapter_RefreshBanner() { refreshes++; }

        /**
         * A fixed value, so the forwarding can be checked by equality.
         */
        public String YuMeSDKAdapter_GetUpdatedQSParams() { return "age=30"; }
    }

    @Test
    public void sdkSetsUpRollAndBannerSlotsAndTalksToThePluginThroughTheAdaptor() throws Exception {
        Sdk sdk = new Sdk();
        YuMeAdaptor adaptor = new YuMeAdaptor();

        // Before Init the plug-in's events and questions go nowhere; the SDK's calls fail as its own.
        adaptor.YuMePluginAdapter_EventListener(YuMeAdBlockType.PREROLL, YuMeAdEvent.AD_NOT_READY,
                YuMeAdStatus.REQUEST_FAILED, "early");
        adaptor.YuMePluginAdapter_RefreshBanner();
        assertNull(adaptor.YuMePluginAdapter_GetActivityContext());
        assertNull(adaptor.YuMePluginAdapter_GetAdViewInfo());
        try {
            adaptor.YuMeAdapterHandler_SetParentView(new FrameLayout(sdk.activity));
            fail("parent view set before Init");
        } catch (YuMeAdapterHandlerException expected) {
        }
        // One sum checks both counters: neither the early event nor the early refresh reached the
        // Sdk.
        assertEquals(0, sdk.refreshes + sdk.events.size());

        // A ROLL slot: the plug-in's context and questions come from the SDK.
        YuMeAdapterConfig roll = new YuMeAdapterConfig();
        roll.eAdSlotType = YuMeAdSlotType.ROLL;
        adaptor.YuMeAdapterHandler_Init(roll, sdk);
        assertSame(sdk.app, adaptor.YuMePluginAdapter_GetApplicationContext());
        assertSame(sdk.activity, adaptor.YuMePluginAdapter_GetActivityContext());
        assertSame(sdk.viewInfo, adaptor.YuMePluginAdapter_GetAdViewInfo());
        assertEquals("age=30", adaptor.YuMePluginAdapter_GetUpdatedQSParams());
        adaptor.YuMePluginAdapter_RefreshBanner();
        // The refresh sent before Init was not held back, so the count is 1, from this call alone.
        assertEquals(1, sdk.refreshes);

        // The SDK's calls reach the plug-in, which keeps what it is given and answers.
        adaptor.YuMeAdapterHandler_SetParentView(new FrameLayout(sdk.activity));
        YuMeCustomHandlerInterface custom = adaptor.YuMeAdapterHandler_GetCustomHandlerInterface();
        YuMeAdParams params = new YuMeAdParams();
        custom.YuMeCustomHandler_ModifyAdParams(params);
        // The same object comes back: the plug-in keeps the reference it was given.
        assertSame(params, custom.YuMeCustomHandler_GetAdParams());
        custom.YuMeCustomHandler_SetCacheEnabled(true);
        custom.YuMeCustomHandler_SetAutoPrefetch(true);
        assertTrue(custom.YuMeCustomHandler_IsCacheEnabled() && custom.YuMeCustomHandler_IsAutoPrefetchEnabled());
        assertEquals(Arrays.asList("video/mp4"), custom.YuMeCustomHandler_GetRequestedMimeTypes(false));
        custom.YuMeCustomHandler_InitAd(YuMeAdBlockType.PREROLL);
        // InitAd makes the plug-in report one event through the adaptor. A list holding only this
        // entry also shows that the event sent before Init was dropped.
        assertEquals(Arrays.asList("PREROLL AD_NOT_READY REQUEST_FAILED"), sdk.events);
        assertFalse(custom.YuMeCustomHandler_IsAdAvailable());

        // The plug-in's failures come back as the SDK's exceptions, with the plug-in's message.
        try {
            // Starting with a null ad fails inside the plug-in, and the adaptor rethrows that as
            // its own exception type.
            adaptor.YuMeAdapterHandler_StartAd(null);
            fail("ad started");
        } catch (YuMeAdapterHandlerException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot start the ad: "));
        }
        // After DeInit the handler fetched earlier throws instead of answering.
        adaptor.YuMeAdapterHandler_DeInit();
        try {
            custom.YuMeCustomHandler_IsCacheEnabled();
            fail("plug-in answered after DeInit");
        } catch (YuMeCustomHandlerException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("The YuMe plug-in is not set up"));
        }

        // A BANNER slot: the contexts come from the banner's activity, not from the SDK.
        YuMeAdapterConfig banner = new YuMeAdapterConfig();
        banner.eAdSlotType = YuMeAdSlotType.BANNER;
        banner.bannerView = new YuMeBannerView();
        banner.bannerView.activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner.bannerParams = new YuMeBannerParams();
        banner.bannerParams.bvUniqueId = "feed-banner";
        // Init again on the same adaptor; the SDK is still passed, but the BANNER config carries
        // its own view and activity.
        adaptor.YuMeAdapterHandler_Init(banner, sdk);
        assertSame(banner.bannerView.activity, adaptor.YuMePluginAdapter_GetActivityContext());
        // The bare application rather than the ContextWrapper in sdk.app, so the SDK's getter was
        // not used for this slot.
        assertSame(RuntimeEnvironment.getApplication(), adaptor.YuMePluginAdapter_GetApplicationContext());
        // The handler fetched under the ROLL setup answers again after re-Init instead of throwing
        // as it did after DeInit.
        assertFalse(custom.YuMeCustomHandler_CanRefreshBannerAd());
    }
}

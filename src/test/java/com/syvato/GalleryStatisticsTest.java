/*
 * Tests the full-screen gallery, PhotoFullActivity, and the view counters that StatisticsDBHelper
 * keeps in a local database and uploads to the server. setUp starts a fresh server and resets the
 * helper's static event counter and last-upload time, so an earlier test cannot trigger or delay
 * an upload. counts reads one photo's list, gallery and banner counters straight from the
 * photoStats table, and serverViews reads the server's view total. Together they let each test
 * compare what is stored locally with what was uploaded. Uploads run in the background, so
 * server-side checks poll through Host.await.
 */
package com.syvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.syvato.analytics.StatisticsDBHelper;
import com.syvato.analytics.StatisticsDBHelper.TypeOfPhotoView;
import com.syvato.entities.Photo;
import com.syvato.server.ApiServer;
import com.syvato.utilities.JSONParser;
import com.syvato.utilities.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/** Jobs 4 and 21: the full-screen gallery and the view statistics. */
@RunWith(RobolectricTestRunner.class)
public class GalleryStatisticsTest {

    private ApiServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = Host.start();
        mContext = RuntimeEnvironment.getApplication();
        // Static fields outlive a test within one JVM. Zeroing the event count and stamping the
        // last upload as now keeps the thirty-event upload and the timed upload from firing early.
        ReflectionHelpers.setStaticField(StatisticsDBHelper.class, "countOfPhotoEvent", 0);
        ReflectionHelpers.setStaticField(StatisticsDBHelper.class, "lastUpload", new java.util.Date());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private int serverViews(String photoId) {
        String page = Utilities.getStringFromUrl(mServer.baseUrl() + "/api/v2/photos/recent/45/");
        for (HashMap<String, String> p : JSONParser.getHashMapsFromString(null, page, "results", Const.PHOTO_TAGS)) {
            if (photoId.equals(p.get("id"))) {
                return Integer.parseInt(p.get("views"));
            }
        }
        return -1;
    }

    private int[] counts(String photoId) {
        Cursor c = new StatisticsDBHelper(mContext).getReadableDatabase().rawQuery(
                "select lViewCount, gViewCount, bannerCount from photoStats where idPhoto = ?", new String[]{photoId});
        // A photo with no row yet reads as three zeros, the same as a cleared one.
        int[] out = c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1), c.getInt(2)} : new int[3];
        c.close();
        return out;
    }

    @Test
    public void aTapOpensTheGalleryAndSwipedViewsReachTheServer() {
        PhotoListActivity feed = Host.open(PhotoListActivity.class, null);
        final ListView list = (ListView) feed.findViewById(R.id.photo_list);
        assertTrue(Host.await(() -> list.getAdapter().getCount() > 20));
        int first = list.getHeaderViewsCount();
        Photo second = (Photo) list.getAdapter().getItem(first + 1);
        // Tapping the second photo's image opens the gallery at position 1, the photo's index
        // without header rows.
        list.getAdapter().getView(first + 1, null, list).findViewById(R.id.pImage).performClick();
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertEquals(PhotoFullActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra(PhotoFullActivity.PHOTO_POSITION_EXTRA, -1));

        PhotoFullActivity gallery = Robolectric.buildActivity(PhotoFullActivity.class, open).setup().get();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewer);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        Photo third = (Photo) list.getAdapter().getItem(first + 2);
        // Swiping to page 2 records one gallery view for the third photo.
        assertEquals(1, counts(third.getId())[1]);

        final int before = serverViews(third.getId());
        final int beforeSecond = serverViews(second.getId());
        new StatisticsDBHelper(mContext).sendInfoToServer(mContext);
        // Each photo's counters go up summed. The second and third photos each gained two recorded
        // views in this test, so both server totals rise by 2.
        assertTrue(Host.await(() -> serverViews(third.getId()) == before + 2));
        assertEquals(beforeSecond + 2, serverViews(second.getId()));
    }

    @Test
    public void aListOrGalleryViewCountsOncePerFiveMinutesABannerViewAlways() {
        StatisticsDBHelper db = new StatisticsDBHelper(mContext);
        for (int i = 0; i < 2; i++) {
            // Each round records the same photo as a list, a gallery and a banner view, and the
            // second round follows the first at once.
            db.sendPhotoEventToDB(mContext, "5", TypeOfPhotoView.ListView);
            db.sendPhotoEventToDB(mContext, "5", TypeOfPhotoView.GalleryView);
            db.sendPhotoEventToDB(mContext, "5", TypeOfPhotoView.BannerView);
        }
        int[] c = counts("5");
        // The repeated list and gallery views stay at 1 inside five minutes, while both banner
        // views count.
        assertEquals(1, c[0]);
        assertEquals(1, c[1]);
        assertEquals(2, c[2]);
    }

    @Test
    public void thirtyEventsSendTheCountersAndClearThem() {
        StatisticsDBHelper db = new StatisticsDBHelper(mContext);
        final int before = serverViews("7");
        // 29 events stay local. The thirtieth triggers the upload, which adds all 30 on the server
        // and zeroes the local counter.
        for (int i = 0; i < 29; i++) {
            db.sendPhotoEventToDB(mContext, "7", TypeOfPhotoView.BannerView);
        }
        assertEquals(29, counts("7")[2]);
        db.sendPhotoEventToDB(mContext, "7", TypeOfPhotoView.BannerView);
        assertTrue(Host.await(() -> serverViews("7") == before + 30 && counts("7")[2] == 0));
    }

    @Test
    public void aFailedUploadKeepsTheCountsForTheNextOne() {
        StatisticsDBHelper db = new StatisticsDBHelper(mContext);
        db.sendPhotoEventToDB(mContext, "9", TypeOfPhotoView.GalleryView);
        // Port 1 on loopback refuses connections, so this upload fails and the gallery count of 1
        // must remain for the next try.
        System.setProperty("syvato.server", "http://127.0.0.1:1"); // the server can't be reached
        db.sendInfoToServer(mContext);
        assertEquals(1, counts("9")[1]);
        System.setProperty("syvato.server", mServer.baseUrl());
        final int before = serverViews("9");
        db.sendInfoToServer(mContext);
        assertTrue(Host.await(() -> serverViews("9") == before + 1 && counts("9")[1] == 0));
    }

    @Test
    public void aRotatedGalleryKeepsItsPageAndRecordsNoViewAgain() {
        Intent open = new Intent(mContext, PhotoFullActivity.class).putExtra(PhotoFullActivity.PHOTO_COUNT_EXTRA, 3)
                .putExtra(PhotoFullActivity.PHOTO_POSITION_EXTRA, 1).putExtra(PhotoFullActivity.NEED_STATISTICS_EXTRA, true);
        for (int i = 0; i < 3; i++) {
            // Page i gets an image URL under key i and the id "2" followed by i under key i +
            // "id", so the pages are photos 20, 21 and 22. Opening at position 1 records one
            // gallery view for 21.
            open.putExtra(String.valueOf(i), mServer.baseUrl() + "/img/blue.png").putExtra(i + "id", "2" + i);
        }
        ActivityController<PhotoFullActivity> gallery = Robolectric.buildActivity(PhotoFullActivity.class, open).setup();
        ((ViewPager) gallery.get().findViewById(R.id.viewer)).setCurrentItem(2);
        // Five minutes on: no earlier view keeps a photo from counting.
        new StatisticsDBHelper(mContext).getWritableDatabase().execSQL("update photoUnique set listTime = 0, galleryTime = 0");
        gallery.recreate();
        // The recreated gallery restores page 2 rather than the intent's position 1, and photo 21
        // keeps its single view.
        assertEquals(2, ((ViewPager) gallery.get().findViewById(R.id.viewer)).getCurrentItem());
        assertEquals(1, counts("21")[1]);
    }

    @Test
    public void aViewCountedBeforeTheServersAnswerGoesWithTheNextUpload() {
        StatisticsDBHelper db = new StatisticsDBHelper(mContext);
        final int before = serverViews("8");
        db.sendPhotoEventToDB(mContext, "7", TypeOfPhotoView.GalleryView);
        // The upload is started, but its answer has not arrived when the next events are recorded.
        db.sendInfoToServer(mContext);
        db.sendPhotoEventToDB(mContext, "8", TypeOfPhotoView.GalleryView);
        db.sendPhotoEventToDB(mContext, "7", TypeOfPhotoView.BannerView);
        // The success handler stamps the upload time.
        ReflectionHelpers.setStaticField(StatisticsDBHelper.class, "lastUpload", new java.util.Date(0));
        assertTrue(Host.await(() -> ReflectionHelpers.<java.util.Date>getStaticField(
                StatisticsDBHelper.class, "lastUpload").getTime() > 0));
        // Events recorded after the upload was sent survive the clearing. Photo 8 keeps its
        // gallery view, and photo 7 keeps only its new banner view while its uploaded gallery view
        // is cleared.
        assertEquals(1, counts("8")[1]);
        assertEquals("[0, 0, 1]", java.util.Arrays.toString(counts("7")));
        db.sendInfoToServer(mContext);
        // The next upload carries photo 8's remaining view to the server.
        assertTrue(Host.await(() -> serverViews("8") == before + 1));
    }
}

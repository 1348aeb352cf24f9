/*
 * Tests the photo feed, PhotoListActivity, against a fresh local API server per test. It covers
 * the guest and member views, paging on scroll, pull-to-refresh, liking and sharing. openFeed
 * waits until exactly 20 photos are shown, and photo and photos convert between photo indexes and
 * adapter positions by skipping header and footer rows. Listeners the app keeps private are
 * reached through ReflectionHelpers, so the tests call the scroll and refresh callbacks directly.
 * Server state is read back through the recent-photos endpoint.
 */
package com.syvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvato.entities.Photo;
import com.syvato.server.ApiServer;
import com.syvato.utilities.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 3: the feed, like / unlike, share. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = Host.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static int photos(ListView list) {
        // Counts photos only. For example, 22 adapter items with one header and one footer give
        // 20. A null adapter, before the first load, counts as 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount();
    }

    private static Photo photo(ListView list, int i) {
        return (Photo) list.getAdapter().getItem(i + list.getHeaderViewsCount());
    }

    private PhotoListActivity openFeed() {
        PhotoListActivity feed = Host.open(PhotoListActivity.class, null);
        final ListView list = (ListView) feed.findViewById(R.id.photo_list);
        // The message carries the count reached, so a timeout shows how far loading got.
        assertTrue("photos " + photos(list), Host.await(() -> photos(list) == 20));
        return feed;
    }

    @Test
    public void guestSeesFirstPageLoginAndSignUpAndTheMenuOpensAndCloses() {
        PhotoListActivity feed = openFeed();
        assertEquals(View.VISIBLE, feed.findViewById(R.id.pLogin).getVisibility());
        assertEquals(View.VISIBLE, feed.findViewById(R.id.pSignUp).getVisibility());
        assertFalse(feed.findViewById(R.id.btnMakePhoto).getVisibility() == View.VISIBLE);

        // The first Back closes the open menu. The second Back, with the menu shut, shows an alert
        // dialog rather than leaving.
        feed.mMenu.toggle();
        assertTrue(feed.mMenu.isMenuShowing());
        feed.onBackPressed();
        assertFalse(feed.mMenu.isMenuShowing());
        feed.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageAndAShortPageStopsPaging() {
        PhotoListActivity feed = openFeed();
        final ListView list = (ListView) feed.findViewById(R.id.photo_list);
        AbsListView.OnScrollListener onScroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // Calls the list's scroll listener as if items 15 to 19 of 21 are visible, which puts the
        // end in view and must fetch the next page. The wait expects the 20 photos of the first
        // page plus 6 more, 26 in all.
        onScroll.onScroll(list, 15, 5, 21);
        assertTrue(Host.await(() -> photos(list) == 26));
        // The last page leaves the view statistics' listener alone on the list.
        assertSame(ReflectionHelpers.getField(feed, "mStatisticOnScrollListener"), ReflectionHelpers.getField(list, "mOnScrollListener"));
    }

    @Test
    public void pullToRefreshReloadsTheFirstPage() {
        PhotoListActivity feed = openFeed();
        final ListView list = (ListView) feed.findViewById(R.id.photo_list);
        final String newest = photo(list, 0).getId();
        // Likes the newest photo on the server without going through the feed, so only a real
        // reload can show a positive like count.
        Utilities.getStringFromUrl(mServer.baseUrl() + "/api/v2/likes/like_photo/" + newest + "/member_id/2");
        android.support.v4.widget.SwipeRefreshLayout refresh =
                (android.support.v4.widget.SwipeRefreshLayout) feed.findViewById(R.id.photoRefresh);
        // Calls the refresh listener directly instead of simulating a pull gesture.
        ReflectionHelpers.<android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener>getField(refresh,
                "mListener").onRefresh();
        // Still 20 photos after the refresh means the first page replaced the list instead of
        // being appended to it.
        assertTrue(Host.await(() -> photos(list) == 20 && photo(list, 0).mLikesCount > 0));
    }

    @Test
    public void memberLikesAndUnlikesAPhotoAndTheServerFollows() {
        assertTrue(Host.login("anna", "anna123"));
        PhotoListActivity feed = openFeed();
        ListView list = (ListView) feed.findViewById(R.id.photo_list);
        assertEquals(View.VISIBLE, feed.findViewById(R.id.btnMakePhoto).getVisibility());
        final Photo photo = photo(list, 0);
        final int before = photo.mLikesCount;
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.pLikeLayout).performClick();
        // The local count rises at once on click, before the server answers; the server's count is
        // polled next.
        assertEquals(before + 1, photo.mLikesCount);
        assertTrue(Host.await(() -> serverLikes(photo.getId()) == before + 1));
        // Rebinding a fresh row shows the updated count, and the second click on the same photo is
        // the unlike.
        row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals(String.valueOf(before + 1), ((TextView) row.findViewById(R.id.pLikesCount)).getText().toString());
        row.findViewById(R.id.pLikeLayout).performClick();
        assertTrue(Host.await(() -> serverLikes(photo.getId()) == before));
    }

    private int serverLikes(String photoId) {
        // Fetches up to 45 recent photos and returns -1 when the id is not among them.
        String page = Utilities.getStringFromUrl(mServer.baseUrl() + "/api/v2/photos/recent/45/");
        for (java.util.HashMap<String, String> p : com.syvato.utilities.JSONParser
                .getHashMapsFromString(null, page, "results", Const.PHOTO_TAGS)) {
            if (photoId.equals(p.get("id"))) {
                return Integer.parseInt(p.get("likes_count"));
            }
        }
        return -1;
    }

    @Test
    public void shareCarriesTheDescriptionAndShortUrlOrOnlyTheUrl() {
        PhotoListActivity feed = openFeed();
        ListView list = (ListView) feed.findViewById(R.id.photo_list);
        int withText = -1;
        int without = -1;
        // Keeps the last index of each kind within the first page; the loop below needs both a
        // photo with a description and one without.
        for (int i = 0; i < 20; i++) {
            if (photo(list, i).getDescription().isEmpty()) {
                without = i;
            } else {
                withText = i;
            }
        }
        for (int i : new int[]{withText, without}) {
            Photo p = photo(list, i);
            list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list).findViewById(R.id.pShare).performClick();
            Intent chooser = shadowOf(feed).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // An empty description gives the short URL alone; otherwise the text is the
            // description, a space and the short URL.
            String expected = p.getDescription().isEmpty() ? p.getShortUrl() : p.getDescription() + " " + p.getShortUrl();
            assertEquals(expected, send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}

/*
 * Exercises the comments screen, CommentsListActivity_, against a fresh local API server that each
 * test starts in setUp and stops in tearDown. Screens are opened through Host so their background
 * loads wait for the first frame. The tests then click rows and the send button, wait on the
 * action bar's title counter, and check the server through its comments endpoint. leave presses
 * Back and returns the result intent that the feed receives; its photo_id, comment_count and
 * commented_by_me extras drive the feed row's update. Logging in first turns the screen from
 * read-only into reply-and-like.
 */
package com.syvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvato.entities.Comment;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Job 5: the comments of a photo, comment likes and replies, the result to the feed. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = Host.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Reads the comments endpoint directly, without the screen, so a test sees what the server
     * stored. The maps keep the server's order and only the keys in Const.COMMENTS_TAGS.
     */
    private List<HashMap<String, String>> serverComments(String photoId) {
        return JSONParser.getHashMapsFromString(null, Utilities.getStringFromUrl(mServer.baseUrl()
                + "/api/v2/comments/photo_id/" + photoId + "/member_id/1"), "results", Const.COMMENTS_TAGS);
    }

    /** Opens the screen and waits for the title counter, which the load sets last. */
    private static CommentsListActivity_ open(Intent intent) {
        final CommentsListActivity_ screen = Host.open(CommentsListActivity_.class, intent);
        // Asserting here makes a test fail at once if the load never finishes within Host.await's
        // timeout.
        assertTrue(Host.await(() -> title(screen).length() > 0));
        return screen;
    }

    private static CommentsListActivity_ open(String photoId) {
        return open(new Intent().putExtra("photo_id", photoId));
    }

    private static View row(CommentsListActivity_ screen, int i) {
        ListView list = (ListView) screen.findViewById(R.id.cCommentsList);
        // Builds a fresh row with no convertView, so the row reflects the adapter's current data
        // rather than a view the list laid out earlier.
        return list.getAdapter().getView(i, null, list);
    }

    private static String title(Activity screen) {
        return ((TextView) screen.getActionBar().getCustomView().findViewById(R.id.abTitleCounter)).getText().toString();
    }

    /** The result the screen hands back when left with Back. */
    private static Intent leave(CommentsListActivity_ screen) {
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Leaving with Back after a load must give RESULT_OK. The cancelled case is checked in
        // backBeforeTheListLoadsLeavesTheResultCancelled.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    private static View rowOf(CommentsListActivity_ screen, String memberId) {
        ListView list = (ListView) screen.findViewById(R.id.cCommentsList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on the comment's member id rather than on position, since a new comment
            // shifts rows. When a member has several comments, the first match wins.
            if (memberId.equals(((Comment) list.getAdapter().getItem(i)).mMember_id)) {
                return row(screen, i);
            }
        }
        throw new AssertionError("no comment of member " + memberId);
    }

    @Test
    public void memberRepliesLikesAndTheFeedCountGrows() {
        assertTrue(Host.login("anna", "anna123"));
        PhotoListActivity feed = Host.open(PhotoListActivity.class, null);
        final ListView feedList = (ListView) feed.findViewById(R.id.photo_list);
        assertTrue(Host.await(() -> feedList.getAdapter() != null && feedList.getAdapter().getCount() > 20));
        // Skips the header rows, then walks forward to the photo with id 22; if no such photo
        // exists, getItem fails past the end.
        int pos = feedList.getHeaderViewsCount();
        while (!"22".equals(((Photo) feedList.getAdapter().getItem(pos)).getId())) {
            pos++;
        }
        Photo photo = (Photo) feedList.getAdapter().getItem(pos);
        assertEquals(1, photo.mCommentsCount);
        assertFalse(photo.mCommentByMe);
        feedList.getAdapter().getView(pos, null, feedList).findViewById(R.id.pCommentLayout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(feed).getNextStartedActivityForResult();
        // The feed starts the comments screen for a result, and the same intent is handed back
        // through receiveResult below to update the row.
        assertEquals(2523, started.requestCode);

        final CommentsListActivity_ screen = open(started.intent);
        final ListView list = (ListView) screen.findViewById(R.id.cCommentsList);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(Host.visibleTexts(row(screen, 0)).contains("Where is this?"));
        assertEquals("1", title(screen));

        row(screen, 0).findViewById(R.id.cReplyLayout).performClick();
        EditText box = (EditText) screen.findViewById(R.id.cNewComment);
        // Replying pre-fills the box with the commented member's full name and a comma, so the
        // appended text becomes the whole message checked on the server below.
        assertEquals("Dmitri Petrov, ", box.getText().toString());
        box.append("by the lake");
        screen.findViewById(R.id.cSendComment).performClick();
        assertTrue(Host.await(() -> "2".equals(title(screen))));
        assertEquals(2, list.getAdapter().getCount());
        // The box is cleared only once the send is confirmed, which the counter moving from 1 to 2
        // shows.
        assertEquals("", box.getText().toString());
        assertEquals("Dmitri Petrov, by the lake", serverComments("22").get(1).get("message"));

        rowOf(screen, "4").findViewById(R.id.cLikeLayout).performClick();
        // The like reaches the server in the background, so the test polls the server's first
        // comment until its likes_count is 1.
        assertTrue(Host.await(() -> "1".equals(serverComments("22").get(0).get("likes_count"))));
        assertTrue(Host.visibleTexts(rowOf(screen, "4")).contains("1"));

        Intent result = leave(screen);
        // Hands the result to the same feed instance. The feed must then raise the row's comment
        // count from 1 to 2 and mark the photo as commented by the member.
        shadowOf(feed).receiveResult(started.intent, Activity.RESULT_OK, result);
        View feedRow = feedList.getAdapter().getView(pos, null, feedList);
        assertEquals("2", ((TextView) feedRow.findViewById(R.id.pCommentsCount)).getText().toString());
        assertTrue(photo.mCommentByMe);
    }

    @Test
    public void guestReadsOnly() {
        CommentsListActivity_ screen = open("26");
        assertEquals("3", title(screen));
        // For a guest the whole new-comment area is gone and like areas have no click listener, so
        // nothing can be sent or liked.
        assertEquals(View.GONE, screen.findViewById(R.id.cNewCommentLayout).getVisibility());
        for (String member : new String[]{"1", "2", "3"}) {
            View row = rowOf(screen, member);
            assertEquals(View.GONE, row.findViewById(R.id.cReplyLayout).getVisibility());
            assertFalse(row.findViewById(R.id.cLikeLayout).hasOnClickListeners());
        }
        // Rebinding a recycled row must not let a late avatar load show the wrong image; see
        // Host.recycledRowKeepsThePlaceholder.
        assertTrue(Host.recycledRowKeepsThePlaceholder((ListView) screen.findViewById(R.id.cCommentsList), R.id.cAvatar, mServer.baseUrl()));
        Intent result = leave(screen);
        assertEquals("26", result.getStringExtra("photo_id"));
        assertEquals(3, result.getIntExtra("comment_count", -1));
        assertFalse(result.getBooleanExtra("commented_by_me", true));
    }

    @Test
    public void memberUnlikesALikedCommentAndCannotReplyToOwn() {
        assertTrue(Host.login("anna", "anna123"));
        CommentsListActivity_ screen = open("26");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cNewCommentLayout).getVisibility());
        // The row of member 1 hides reply, since the logged-in member wrote it; another member's
        // row shows reply.
        assertEquals(View.GONE, rowOf(screen, "1").findViewById(R.id.cReplyLayout).getVisibility());
        assertEquals(View.VISIBLE, rowOf(screen, "3").findViewById(R.id.cReplyLayout).getVisibility());

        View boris = rowOf(screen, "2");
        assertEquals(View.VISIBLE, boris.findViewById(R.id.cLikesCount).getVisibility());
        boris.findViewById(R.id.cLikeLayout).performClick();
        // The comment of member 2 starts liked by the logged-in member, so the click is an unlike
        // and the server's count drops to 0.
        assertTrue(Host.await(() -> "0".equals(serverComments("26").get(0).get("likes_count"))));
        // A zero like count is hidden as INVISIBLE, not GONE, so it still takes its space in the
        // row.
        assertEquals(View.INVISIBLE, rowOf(screen, "2").findViewById(R.id.cLikesCount).getVisibility());

        Intent result = leave(screen);
        assertEquals(3, result.getIntExtra("comment_count", -1));
        // commented_by_me is true here without sending, because the logged-in member already has a
        // comment on photo 26.
        assertTrue(result.getBooleanExtra("commented_by_me", false));
    }

    @Test
    public void anEmptyBoxSendsNothingAndTheFirstCommentReplacesTheEmptyView() {
        assertTrue(Host.login("anna", "anna123"));
        final CommentsListActivity_ screen = open("24");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cNoComments).getVisibility());
        assertEquals("0", title(screen));
        EditText box = (EditText) screen.findViewById(R.id.cNewComment);
        box.setText("   ");
        screen.findViewById(R.id.cSendComment).performClick();
        // Sent, the server's refusal would show as a toast.
        System.setProperty("await.ms", "1500");
        try {
            assertFalse(Host.await(() -> ShadowToast.shownToastCount() > 0));
        } finally {
            System.clearProperty("await.ms");
        }
        // The whitespace-only text is still in the box, which shows the click was ignored rather
        // than sent and cleared.
        assertEquals("   ", box.getText().toString());

        box.setText("First!");
        screen.findViewById(R.id.cSendComment).performClick();
        assertTrue(Host.await(() -> "1".equals(title(screen))));
        // The first comment shows the list and hides the empty view.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cCommentsList).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.cNoComments).getVisibility());
        assertTrue(Host.visibleTexts(row(screen, 0)).contains("First!"));
        assertEquals(1, serverComments("24").size());
    }

    @Test
    public void backBeforeTheListLoadsLeavesTheResultCancelled() {
        // Fills AsyncTask's serial executor with a task blocked on this latch, so the screen's
        // load queues behind it and cannot finish before Back is pressed.
        CountDownLatch load = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                load.await();
            } catch (InterruptedException ignored) {
            }
        });
        CommentsListActivity_ screen = Robolectric.buildActivity(CommentsListActivity_.class,
                new Intent().putExtra("photo_id", "26")).setup().get();
        screen.onBackPressed();
        // The latch is released only after Back, so the queued load runs once the screen is
        // already finishing, and the result must stay cancelled.
        load.countDown();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}

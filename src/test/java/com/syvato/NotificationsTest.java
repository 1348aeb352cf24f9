/*
 * Drives the notification counter, the notification list and the push path against a local API
 * server that is started fresh for each test. Each test logs a member in and has another member
 * follow them through the server's API. It then checks the action-bar counter, the list screen and
 * the system notification that a simulated GCM broadcast produces. The counter helper reads the
 * custom action-bar view of whatever screen it is given. push() empties the notification manager
 * before each delivery, so the one notification it returns is always the new one. Server state
 * carries over between steps inside a test, so the order of API calls and checks matters.
 */
package com.syvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvato.entities.YgNotification;
import com.syvato.notification.GcmIntentService;
import com.syvato.server.ApiServer;
import com.syvato.utilities.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 17 and 18: the notifications list and counter, push messages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Started before and stopped after every test, so each test begins from the server's initial
     * data; its base URL feeds both the direct API calls and the avatar URL in push messages.
     */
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
     * Calls the v2 API synchronously and returns the raw response body; it is used both to change
     * server state (a follow, a like) and to read it back for assertions.
     */
    private String api(String path) {
        return Utilities.getStringFromUrl(mServer.baseUrl() + "/api/v2/" + path);
    }

    /**
     * Looks the view up inside the screen's custom action-bar view; a screen without an action bar
     * or custom view would fail here with a NullPointerException.
     */
    private static View bar(YgActivity screen, int id) {
        return screen.getActionBar().getCustomView().findViewById(id);
    }

    /**
     * Reduces the bell to one comparable string: "no icon" when the bell is not visible (as for a
     * guest), "" when the bell shows but the counter is hidden, otherwise the counter's text. For
     * example, a visible bell with a hidden counter gives "", which is what the test expects once
     * the list has been read.
     */
    private static String counter(YgActivity screen) {
        TextView counter = (TextView) bar(screen, R.id.abNotificationCounter);
        return bar(screen, R.id.abNotification).getVisibility() != View.VISIBLE ? "no icon"
                : counter.getVisibility() != View.VISIBLE ? "" : counter.getText().toString();
    }

    @Test
    public void anotherMembersFollowShowsInTheCounterAndTheListAndReadingTheListClearsIt() {
        // Opened before any login, so the bell is expected to be hidden.
        PhotoListActivity feed = Host.open(PhotoListActivity.class, null);
        assertEquals("no icon", counter(feed));

        assertTrue(Host.login("anna", "anna123"));
        // Member 5 follows the logged-in member 1; the expected count of 2 covers this follow plus
        // what the server's data already counts as unread.
        api("members/follow/?member_id=5&following_id=1");
        final PhotoListActivity memberFeed = Host.open(PhotoListActivity.class, null);
        // A new screen is opened so that the counter is fetched after the follow; the local is
        // final so the polling lambda can read it.
        assertTrue(Host.await(() -> "2".equals(counter(memberFeed))));

        bar(memberFeed, R.id.abNotification).performClick();
        Intent open = shadowOf(memberFeed).getNextStartedActivity();
        assertEquals(NotificationListActivity.class.getName(), open.getComponent().getClassName());
        NotificationListActivity screen = Host.open(NotificationListActivity.class, open);
        final ListView list = (ListView) screen.findViewById(R.id.nNotificationList);
        // Four rows: row 0 is the new follow and is marked new, while row 3 comes from the
        // server's existing data and is already read.
        assertTrue(Host.await(() -> list.getAdapter().getCount() == 4));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("[Emma Brown, started following you, Just now]", Host.visibleTexts(row).toString());
        assertTrue(((YgNotification) list.getAdapter().getItem(0)).isNew());
        assertFalse(((YgNotification) list.getAdapter().getItem(3)).isNew());

        // Clicking a follow row opens the follower's profile, with the member id passed as a
        // String extra.
        row.performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("5", profile.getStringExtra("membersId"));

        assertTrue(Host.recycledRowKeepsThePlaceholder(list, R.id.nAvatar, mServer.baseUrl()));
        // Opening the list marks everything read, both locally (new count 0) and on the server
        // (pending "0"); both are checked before the feed is reopened, so its counter reads the
        // cleared state.
        assertTrue(Host.await(() -> YgSettings.getInstance(memberFeed).getNewNotificationCount() == 0));
        assertTrue(api("notifications/member_messages_count/1").contains("\"pending\":\"0\""));
        PhotoListActivity back = Host.open(PhotoListActivity.class, null);
        assertTrue(Host.await(() -> "".equals(counter(back))));
    }

    /**
     * Simulates a push end to end. It builds the GCM receive broadcast with the sender and type
     * extras, sends it and idles the main looper so the receiver runs. It then checks that
     * GcmIntentService was started and runs that service by hand, because Robolectric only records
     * started services. cancelAll first makes sure that the size()==1 wait and the get(0) result
     * refer to this message only.
     */
    private Notification push(String sender, String first, String last, String type) {
        // GCM delivers a push message as this broadcast to the app's package.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.syvato");
        message.putExtra("sender_id", sender);
        message.putExtra("message_id", "99");
        message.putExtra("message_type", type);
        message.putExtra("sender_firstname", first);
        message.putExtra("sender_lastname", last);
        // The avatar URL is served by the local test server.
        message.putExtra("sender_avatar_url", mServer.baseUrl() + "/img/avatar_missed.png");
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        // Without idling, the broadcast would stay queued and no service would have been started
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // No start flags and start id 1.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        assertTrue(Host.await(() -> shadowOf(manager).size() == 1));
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushMessagePostsASystemNotificationThenRefreshesTheCounter() {
        assertTrue(Host.login("anna", "anna123"));
        api("members/follow/?member_id=5&following_id=1");
        // A fresh process: the app is not running when the message comes.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Notification.number carries the pending count, 2 here, which the feed opened afterwards
        // must also show.
        Notification shown = push("5", "Emma", "Brown", "follow");
        assertEquals("Emma Brown", shadowOf(shown).getContentTitle().toString());
        assertEquals("started following you", shadowOf(shown).getContentText().toString());
        assertEquals(2, shown.number);
        assertEquals(R.drawable.n_follow, shown.getSmallIcon().getResId());
        assertEquals(PhotoListActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(shown.contentIntent).isImmutable()); // Android 12+ needs a mutability flag

        // The feed is opened after the push; its counter must agree with the notification's
        // number.
        final PhotoListActivity feed = Host.open(PhotoListActivity.class, null);
        assertTrue(Host.await(() -> "2".equals(counter(feed))));
        // An unknown type still notifies, with the default text and icon; the open feed's counter
        // follows the broadcast.
        api("likes/like_photo/26/member_id/5");
        shown = push("5", "Emma", "Brown", "birthday");
        assertEquals("test message", shadowOf(shown).getContentText().toString());
        assertEquals(R.drawable.n_like, shown.getSmallIcon().getResId());
        assertEquals(3, shown.number);
        // The feed is not reopened, so this checks that a push refreshes a counter that is already
        // on screen.
        assertTrue(Host.await(() -> "3".equals(counter(feed))));

        // A plain GCM message notifies once.
        final int[] sent = {0};
        // Counts every NEW_NOTIFICATION_SEND broadcast that reaches the local broadcast manager.
        LocalBroadcastManager.getInstance(feed).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent[0]++;
            }
        }, new IntentFilter(GcmIntentService.NEW_NOTIFICATION_SEND));
        push("5", "Emma", "Brown", "gcm");
        // A fixed 1.5 s pause gives any second broadcast time to arrive; the await result is
        // ignored because the condition only tracks the clock.
        final long end = System.currentTimeMillis() + 1500;
        Host.await(() -> System.currentTimeMillis() > end);
        assertEquals(1, sent[0]);
    }
}

/*
 * Sets up and drives the app under Robolectric for the tests and AppStart. start launches a fresh
 * API server, points the app at it through the syvato.server property, and clears the instance
 * fields of YgSettings and UserFollowingList. open and login create screens; await advances the
 * main looper in short steps while background threads work; the two view helpers read what a
 * screen shows. Call start before open or login so the app's requests reach the new server.
 */
package com.syvato;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvato.server.ApiServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the app's host for the tests and the start: the server stand-in with the setting that
 * points the app at it, a clean process state, and waiting for the app's background work.
 */
public final class Host {

    private Host() {
    }

    /** Starts a fresh server, points the app at it and forgets what an earlier run kept. */
    public static ApiServer start() throws Exception {
        ApiServer server = ApiServer.start();
        System.setProperty("syvato.server", server.baseUrl());
        // Each class's static field named instance is set to null by reflection, so state from an
        // earlier test is not reused through it.
        for (Class<?> c : new Class<?>[]{YgSettings.class, com.syvato.entities.UserFollowingList.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        return server;
    }

    /**
     * Opens a screen. On a device its first frame comes long before the server's answer; here the
     * loopback server is faster, so the screen's background tasks wait for its first frame.
     */
    public static <T extends android.app.Activity> T open(Class<T> screen, android.content.Intent intent) {
        final java.util.concurrent.CountDownLatch firstFrame = new java.util.concurrent.CountDownLatch(1);
        // This blocker is queued on AsyncTask's default serial executor, so tasks the screen
        // starts during setup run only after it. Without it, a fast response could arrive before
        // the screen has drawn.
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    firstFrame.await();
                } catch (InterruptedException ignored) {
                }
                return null;
            }
        }.execute();
        T activity = org.robolectric.Robolectric.buildActivity(screen, intent).setup().get();
        // Runs 100 ms of main-looper time so the first frame and any work posted during setup
        // finish before the background tasks are released.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        firstFrame.countDown();
        return activity;
    }

    /** Logs in through the login screen, as a member does. */
    public static boolean login(String username, String password) {
        final LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.lUsername)).setText(username);
        ((TextView) login.findViewById(R.id.lPass)).setText(password);
        login.findViewById(R.id.lLogin).performClick();
        // Polls User.isLogin on the login screen until the answer is stored. It returns false
        // after the timeout, including when the login is refused.
        return await(() -> com.syvato.entities.User.isLogin(login));
    }

    /** Runs the main looper until the condition holds; false after ten seconds. */
    public static boolean await(BooleanSupplier condition) {
        // The await.ms property overrides the 10-second default for a call, as CommentsTest does
        // for a short wait that should fail.
        long end = System.currentTimeMillis() + Long.getLong("await.ms", 10000);
        while (System.currentTimeMillis() < end) {
            // Advances the main looper 20 ms per round so results posted from background threads
            // get delivered; the sleep then gives those threads real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and reports false.
                return false;
            }
        }
        return false;
    }

    /**
     * Binds a row to the list's first item with a new avatar, then at once to its second item with
     * a missing one (their avatar fields are changed): true when, once the first avatar has
     * loaded into another row, the recycled row still shows the placeholder.
     */
    public static boolean recycledRowKeepsThePlaceholder(android.widget.ListView list, int avatarId, String baseUrl) {
        android.widget.ListAdapter adapter = list.getAdapter();
        org.robolectric.util.ReflectionHelpers.setField(adapter.getItem(0), "mAvatar_url", baseUrl + "/img/teal.png?recycled");
        org.robolectric.util.ReflectionHelpers.setField(adapter.getItem(1), "mAvatar_url", baseUrl + "/img/avatar_missed.png");
        // row is bound to item 0, which starts its avatar load, and then at once rebound to item
        // 1. loaded is a separate row for item 0, and the test waits on its image.
        View row = adapter.getView(0, null, list);
        adapter.getView(1, row, list);
        final android.widget.ImageView loaded = (android.widget.ImageView) adapter.getView(0, null, list).findViewById(avatarId);
        await(() -> loaded.getDrawable() != null && "PicassoDrawable".equals(loaded.getDrawable().getClass().getSimpleName()));
        // True only when the separate row got the Picasso-loaded drawable and the recycled row did
        // not. That means the load for item 0 did not land in the row now showing item 1.
        return "PicassoDrawable".equals(loaded.getDrawable().getClass().getSimpleName())
                && !"PicassoDrawable".equals(((android.widget.ImageView) row.findViewById(avatarId)).getDrawable().getClass().getSimpleName());
    }

    /** The texts of the visible text views under a view. */
    public static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<String>();
        // A hidden view hides its whole subtree, so nothing under it is collected. Empty texts are
        // skipped, and the order is depth-first.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}

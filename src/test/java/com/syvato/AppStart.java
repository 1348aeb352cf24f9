/*
 * Runs the app's launcher screen under Robolectric without a test suite. main copies optional
 * login arguments into system properties, then hands the nested Screen class to JUnitCore, which
 * supplies the Robolectric runner that the Android classes need. Screen.show starts the local API
 * server through Host and logs in when a username property is set. It then opens
 * PhotoListActivity, waits for its list to fill, and prints the action bar, the layout's texts,
 * three buttons' visibility and one line per photo. The process exit code tells whether show
 * passed.
 */
package com.syvato;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.syvato.entities.Photo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app. It starts the server stand-in, points the app at it,
 * optionally logs in through LoginActivity, opens the launcher PhotoListActivity and prints what
 * the screen shows. Run it with the README's start command; it is not a test.
 */
public class AppStart {

    public static void main(String[] args) {
        // Properties carry the credentials because JUnitCore creates Screen itself and passes it
        // no arguments. With fewer than two arguments no login happens.
        if (args.length >= 2) {
            System.setProperty("start.username", args[0]);
            System.setProperty("start.password", args[1]);
        }
        org.junit.runner.Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        // The exit code is 0 only when show finished without a failure and 1 otherwise, so a
        // calling script can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {

        @Test
        public void show() throws Exception {
            Host.start();
            String username = System.getProperty("start.username");
            if (username != null) {
                boolean in = Host.login(username, System.getProperty("start.password"));
                System.out.println(in ? "Logged in as " + username : "Login refused for " + username);
            }
            final PhotoListActivity feed = Host.open(PhotoListActivity.class, null);
            final ListView list = (ListView) feed.findViewById(R.id.photo_list);
            // The wait needs more than one adapter item, not just a non-null adapter, since header
            // or footer rows can be counted before any photo arrives. The await result is ignored,
            // so after a timeout the printout shows whatever had loaded.
            Host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
            print(feed);
        }

        private static void print(Activity feed) {
            System.out.println("== " + feed.getClass().getSimpleName());
            System.out.println("action bar: " + Host.visibleTexts(feed.getActionBar().getCustomView()));
            System.out.println("screen: " + Host.visibleTexts(feed.findViewById(R.id.photoListLayout)));
            for (int id : new int[]{R.id.pLogin, R.id.pSignUp, R.id.btnMakePhoto}) {
                System.out.println("button " + feed.getResources().getResourceEntryName(id) + ": "
                        + (feed.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            }
            ListView list = (ListView) feed.findViewById(R.id.photo_list);
            int rows = list.getAdapter().getCount();
            System.out.println("feed rows: " + rows);
            // Items that are not Photo, such as header or footer rows, are counted in rows but
            // skipped here.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Photo) {
                    Photo p = (Photo) item;
                    System.out.println(" - " + p.getFirstname() + " " + p.getLastname() + ": \""
                            + p.getDescription() + "\" likes " + p.mLikesCount + ", comments "
                            + p.mCommentsCount + ", views " + p.getViews());
                }
            }
        }
    }
}

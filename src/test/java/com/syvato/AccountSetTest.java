/*
 * Checks the account settings screen against a local ApiServer started for each test. It covers
 * the push switch registering and removing the device token, reuse of a stored registration id
 * until the app's versionCode changes, the quality choice capping the width of compressed photos,
 * and linking a Facebook account. Each test reaches the screen through openSettings, the way a
 * user does, so login side effects such as the follow suggestions run first. Server state is read
 * back through deviceTokens for member "1", the member the login gives. Host.await polls for
 * results of background work.
 */
package com.syvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.syvato.entities.User;
import com.syvato.photo.PhotoHelper;
import com.syvato.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Job 16: account settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountSetTest {

    /**
     * The id a fresh registration is expected to store locally and send to the server.
     */
    private static final String REG_ID = "local-com.syvato-000000000000";
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so device tokens and member data do not leak between tests.
        mServer = Host.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Clears the Facebook account the linking test sets, so it does not carry into later
        // tests.
        Session.clearStandInAccount();
    }

    /** Logs anna in and opens the settings from the side menu, as she does. */
    private AccountSetActivity openSettings() {
        assertTrue(Host.login("anna", "anna123"));
        final PhotoListActivity feed = Host.open(PhotoListActivity.class, null);
        // Opens the side menu so the settings entry can be clicked.
        feed.mMenu.toggle();
        feed.mMenu.findViewById(R.id.mAccountSetBtn).performClick();
        final Intent[] open = new Intent[1];
        // Each poll takes the next started intent; those for other screens are read and dropped
        // until the settings one appears.
        assertTrue(Host.await(() -> { // past the follow suggestions that a first login opens
            open[0] = shadowOf(feed).getNextStartedActivity();
            return open[0] != null && open[0].getComponent().getClassName().equals(AccountSetActivity_.class.getName());
        }));
        // Built from the generated subclass with the intent that was captured.
        return Host.open(AccountSetActivity_.class, open[0]);
    }

    @Test
    public void pushSwitchRegistersAndUnregistersTheDevice() {
        final AccountSetActivity screen = openSettings();
        final YgSettings settings = YgSettings.getInstance(screen);
        Switch push = (Switch) screen.findViewById(R.id.asNotification);
        assertFalse(push.isChecked());

        push.performClick();
        // The setting flips at once; the registration itself finishes in the background, hence the
        // await.
        assertTrue(settings.isNotificationEnable());
        assertTrue(Host.await(() -> REG_ID.equals(settings.getRegistrationId(screen))));
        // Exactly one token, this one, is held for the member.
        assertEquals("[" + REG_ID + "]", mServer.deviceTokens("1").toString());

        push.performClick();
        assertFalse(settings.isNotificationEnable());
        // Turning the switch off both removes the token on the server and empties the stored id.
        assertTrue(Host.await(() -> mServer.deviceTokens("1").isEmpty() && settings.getRegistrationId(screen).isEmpty()));
    }

    @Test
    public void aStoredRegistrationIsReusedUntilTheAppIsUpdated() throws Exception {
        final AccountSetActivity screen = openSettings();
        YgSettings.getInstance(screen).storeRegistrationId(screen, "kept-id");
        Switch push = (Switch) screen.findViewById(R.id.asNotification);
        push.performClick();
        // The registration would run on AsyncTask's serial executor: a task queued after it ends later.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(10, TimeUnit.SECONDS);
        // With a stored id and no version change, nothing new reaches the server.
        assertTrue(mServer.deviceTokens("1").isEmpty());

        // Turned back off in settings so that the next click turns it on again.
        YgSettings.getInstance(screen).setNotificationEnable(false);
        // A higher versionCode makes the stored id count as stale, so the next switch-on registers
        // afresh and sends REG_ID.
        shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo("com.syvato").versionCode = 2;
        final AccountSetActivity again = Host.open(AccountSetActivity_.class, null);
        ((Switch) again.findViewById(R.id.asNotification)).performClick();
        assertTrue(Host.await(() -> mServer.deviceTokens("1").contains(REG_ID)));
    }

    @Test
    public void chosenPhotoQualityIsStoredAndShrinksTheCompressedPhoto() throws Exception {
        AccountSetActivity screen = openSettings();
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 3000 by 2000 is wider than every quality limit, so the result's width shows which
            // limit applies.
            Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri photo = Uri.fromFile(file);
        // The default quality caps the width at 2048, so 3000 shrinks to 2048.
        assertEquals(2048, PhotoHelper.getCompressedImage(screen, photo).getWidth());

        RadioGroup quality = (RadioGroup) screen.findViewById(R.id.asQuality);
        // One radio button per Quality value, in ordinal order, so getChildAt(LOW.ordinal()) picks
        // LOW.
        assertEquals(Const.Quality.values().length, quality.getChildCount());
        quality.getChildAt(Const.Quality.LOW.ordinal()).performClick();
        assertEquals(Const.Quality.LOW, YgSettings.getInstance(screen).getPhotoQuality());
        // LOW caps the same photo's width at 640.
        assertEquals(640, PhotoHelper.getCompressedImage(screen, photo).getWidth());
        file.delete();
    }

    @Test
    public void connectFacebookLinksTheAccountAndShowsItsName() {
        final AccountSetActivity screen = openSettings();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.asFbConnect).getVisibility());
        // The profile to be linked has Facebook id 100001 and an empty friends list.
        Session.setStandInAccount("fb-token", new GraphUser("100001", "Anna", "Fb", "01/02/1990", ""),
                new ArrayList<GraphUser>());
        screen.findViewById(R.id.asFbConnect).performClick();
        // The connect button hides once the link is made.
        assertTrue(Host.await(() -> screen.findViewById(R.id.asFbConnect).getVisibility() == View.GONE));
        User user = User.getFromSharedPreferences(screen);
        // The stored member keeps id "1" from the app login; only the provider changes to
        // Facebook.
        assertEquals("1", user.getId());
        assertEquals(User.LoginProvider.Facebook, user.getLoginProvider());
        // The name shown comes from the member record, not from the profile, whose last name
        // differs; the toast uses the profile's first name.
        assertTrue(Host.visibleTexts(screen.findViewById(R.id.asFbName)).contains("Anna Smith"));
        assertEquals("Facebook connected: Anna", ShadowToast.getTextOfLatestToast());
    }
}

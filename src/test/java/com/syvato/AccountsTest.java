/*
 * Runs the account flows end to end against a local ApiServer started for each test: password
 * login from the feed, Facebook login through a Session account and friends set by the test, sign
 * up with its birthday picker, the side menu and log out, and the follow suggestions screen.
 * serverValues reads data back from the server over HTTP, and type fills form fields. nextStarted
 * pops started intents from the application's shadow in the order the code starts them; null means
 * nothing is left. setUp resets the Facebook account, whether the dialog can present, and a static
 * photo event counter, so one test's state does not shape another's. Host.await polls for work
 * that finishes in the background.
 */
package com.syvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.syvato.analytics.StatisticsDBHelper;
import com.syvato.entities.User;
import com.syvato.entities.UserFollowingList;
import com.syvato.server.ApiServer;
import com.syvato.utilities.FbHelper;
import com.syvato.utilities.JSONParser;
import com.syvato.utilities.Utilities;
import com.syvato.views.NonSwipeableViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs 6 to 10: log in, Facebook log in, sign up, the side menu and log out, follow suggestions. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Started in setUp and stopped in tearDown. Its member and follow data are what the assertions
     * expect, for example member 1 following 2 and 3.
     */
    private ApiServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = Host.start();
        mContext = RuntimeEnvironment.getApplication();
        Session.clearStandInAccount();
        FacebookDialog.setStandInCanPresent(false);
        // Static state outlives a single test, so this counter is zeroed before each one.
        ReflectionHelpers.setStaticField(StatisticsDBHelper.class, "countOfPhotoEvent", 0);
    }

    @After
    public void tearDown() {
        Session.clearStandInAccount();
        mServer.stop();
    }

    private Set<String> serverValues(String path, String key) {
        Set<String> out = new HashSet<String>();
        // Fetches the path's JSON, takes the "results" array and collects one key from each entry.
        // Duplicates collapse, so callers compare sets.
        for (HashMap<String, String> m : JSONParser.getHashMapsFromString(null,
                Utilities.getStringFromUrl(mServer.baseUrl() + path), "results", new String[]{key})) {
            out.add(m.get(key));
        }
        return out;
    }

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    private Intent nextStarted() {
        // Reading consumes the intent, so each call returns the next one started, or null when
        // none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertSuggestions(Intent intent, String onlySecondPage) {
        assertEquals(MotivationToFollowActivity_.class.getName(), intent.getComponent().getClassName());
        // Passing null asserts that the extra was not set at all.
        assertEquals(onlySecondPage, intent.getStringExtra(MotivationToFollowActivity.ONLY_SECOND_PAGE));
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private LoginActivity facebookLogin(GraphUser user, GraphUser... friends) {
        // A null user leaves whatever account Session already holds, so callers can set one up
        // themselves or run a login with none.
        if (user != null) {
            Session.setStandInAccount("token-" + user.getId(), user, Arrays.asList(friends));
        }
        // A fresh login screen on each call; the click starts the Facebook sign-in at once.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void loginFromTheFeedSavesTheMemberCachesFollowingSendsViewsAndShowsSuggestions() {
        // Records one list view of photo 1 before login. After login it must reach the server,
        // which then reports 13 views.
        new StatisticsDBHelper(mContext).sendPhotoEventToDB(mContext, "1", StatisticsDBHelper.TypeOfPhotoView.ListView);
        PhotoListActivity feed = Host.open(PhotoListActivity.class, null);
        feed.findViewById(R.id.pLogin).performClick();
        // Built from the intent that the feed's login button started.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup().get();
        type(login, R.id.lUsername, "anna");
        type(login, R.id.lPass, "wrong");
        login.findViewById(R.id.lLogin).performClick();
        assertTrue(Host.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        // A failed login neither closes the screen nor stores a member.
        assertFalse(login.isFinishing() || User.isLogin(login));

        type(login, R.id.lPass, "anna123");
        login.findViewById(R.id.lLogin).performClick();
        // The screen closing is the sign that login succeeded.
        assertTrue(Host.await(() -> login.isFinishing()));
        assertEquals(User.LoginProvider.SyvaTo, User.getFromSharedPreferences(mContext).getLoginProvider());
        assertEquals("1", User.getFromSharedPreferences(mContext).getId());
        // The following list is cached from the server: member 1 follows 2 and 3.
        assertTrue(Host.await(() -> UserFollowingList.getInstance().getFollowingIds(mContext).equals(set("2", "3"))));
        assertTrue(Host.await(() -> serverValues("/api/v2/photos/member_id/1", "views").contains("13")));
        // The first login opens the suggestions on the second page only.
        assertSuggestions(nextStarted(), "true");

        // Resumes the feed by hand so it redraws for the logged-in member.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(feed);
        assertEquals(View.VISIBLE, feed.findViewById(R.id.btnMakePhoto).getVisibility());
        assertFalse(feed.findViewById(R.id.pLogin).getVisibility() == View.VISIBLE);
        // The menu now shows the member's name and the entries for members.
        assertTrue(Host.visibleTexts(feed.mMenu.findViewById(R.id.mMenuLayout)).containsAll(Arrays.asList("Anna Smith", "My photos", "Log out")));
    }

    @Test
    public void suggestionsOpenOncePerMember() {
        assertTrue(Host.login("anna", "anna123"));
        assertSuggestions(nextStarted(), "true");
        User.clearSharedPreference(mContext);
        assertTrue(Host.login("anna", "anna123"));
        // Clearing the saved member does not bring the suggestions back: a second login of the
        // same member starts nothing, while a different member still gets them.
        assertNull(nextStarted());
        User.clearSharedPreference(mContext);
        assertTrue(Host.login("boris", "boris123"));
        assertSuggestions(nextStarted(), "true");
    }

    @Test
    public void facebookLoginSavesTheLinkedMemberAsAFacebookUser() {
        // Facebook id 100004 is linked on the server to member 4.
        final LoginActivity login = facebookLogin(new GraphUser("100004", "Dima", "P", null, null));
        assertTrue(Host.await(() -> login.isFinishing()));
        User user = User.getFromSharedPreferences(mContext);
        assertEquals("4", user.getId());
        // The stored first name comes from the member record, not from the profile's first name.
        assertEquals("Dmitri", user.getFirstname());
        assertEquals(User.LoginProvider.Facebook, user.getLoginProvider());
        // The token is the one facebookLogin builds from the profile id.
        assertEquals("token-100004", user.getAuthtoken());
        // No ONLY_SECOND_PAGE extra after a Facebook login, so the screen is not limited to the
        // second page.
        assertSuggestions(nextStarted(), null);
    }

    @Test
    public void facebookLoginRefusesDeletedAndBannedAccountsAndAFailedSignInBringsTheFormBack() {
        // Each row pairs a Facebook id with the toast its account state must produce.
        String[][] cases = {{"100006", "This account has been deleted."}, {"100007", "This account has been banned."}};
        for (String[] c : cases) {
            // Reset so the toast that is read belongs to this round.
            ShadowToast.reset();
            final LoginActivity login = facebookLogin(new GraphUser(c[0], "X", "Y", null, null));
            // The screen closes even though the login is refused.
            assertTrue(Host.await(() -> login.isFinishing()));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertFalse(User.isLogin(mContext));
            // Nothing is saved: the stored member's id stays the empty string.
            assertEquals("", User.getFromSharedPreferences(mContext).getId());
            assertNull(nextStarted());
        }
        Session.clearStandInAccount();
        // With no account, sign-in fails: the wait view shows first, then the form comes back.
        final LoginActivity login = facebookLogin(null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginWait).getVisibility());
        assertTrue(Host.await(() -> login.findViewById(R.id.loginLayout).getVisibility() == View.VISIBLE));
        assertFalse(login.findViewById(R.id.loginWait).getVisibility() == View.VISIBLE);
        assertFalse(login.isFinishing() || User.isLogin(mContext));

        Session.setStandInAccount("token-100004", null, null); // signed in, but no profile comes back
        final LoginActivity noProfile = facebookLogin(null);
        // With no profile the form comes back as it does with no account.
        assertTrue(Host.await(() -> noProfile.findViewById(R.id.loginLayout).getVisibility() == View.VISIBLE));
        Session.setStandInAccount("token-100004", new GraphUser("100004", "Dima", "P", null, null), null);
        // A second press on the same screen, now with a profile, completes the login.
        noProfile.findViewById(R.id.login_button).performClick();
        assertTrue(Host.await(() -> noProfile.isFinishing() && User.isLogin(mContext)));
    }

    private DatePickerDialog openPicker(SingUpActivity_ form) {
        form.findViewById(R.id.sBirthdayButton).performClick();
        // Waits until the latest dialog is a DatePickerDialog that is showing, since the click
        // opens it through a fragment.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void signUpWithTheBirthdayPickerCreatesAndSavesTheMember() {
        PhotoListActivity feed = Host.open(PhotoListActivity.class, null);
        feed.findViewById(R.id.pSignUp).performClick();
        final SingUpActivity_ form = Robolectric.buildActivity(SingUpActivity_.class, nextStarted()).setup().get();
        DatePickerDialog dialog = openPicker(form);
        // DatePicker months are zero-based, so the picker starts on January 1, 1990.
        assertEquals("1990-0-1", dialog.getDatePicker().getYear() + "-" + dialog.getDatePicker().getMonth() + "-"
                + dialog.getDatePicker().getDayOfMonth());
        // Month 2 is March, so the field shows 1991-3-7 with a one-based month.
        dialog.updateDate(1991, 2, 7);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> "1991-3-7".equals(((TextView) form.findViewById(R.id.sBirthday)).getText().toString())));
        // Reopening starts on the chosen date, still month 2 in zero-based form.
        assertEquals(2, openPicker(form).getDatePicker().getMonth());
        // Dismissed without a change, so the field keeps the chosen date.
        ShadowDialog.getLatestDialog().dismiss();

        type(form, R.id.sFirstName, "Nina");
        type(form, R.id.sLastName, "Novak");
        type(form, R.id.sUsername, "nina");
        type(form, R.id.sYourEmail, "nina@example.com");
        type(form, R.id.sPass, "nina123");
        type(form, R.id.sConfirmPas, "nina12");
        // The passwords differ by one character, so sign up must refuse.
        form.findViewById(R.id.sSingUpButton).performClick();
        assertTrue(Host.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        // A refused sign up keeps the form open and saves no member.
        assertFalse(form.isFinishing() || User.isLogin(form));

        type(form, R.id.sConfirmPas, "nina123");
        form.findViewById(R.id.sSingUpButton).performClick();
        assertTrue(Host.await(() -> form.isFinishing()));
        User user = User.getFromSharedPreferences(mContext);
        assertEquals("nina", user.getUsername());
        // The server stores the birthday zero-padded and one-based.
        assertEquals(set("1991-03-07"),
                serverValues("/api/v2/members/member_id/" + user.getId(), "birthdate"));
        assertSuggestions(nextStarted(), "true");
    }

    @Test
    public void aRotationClosesTheBirthdayPickerAndANewOneSetsTheDate() {
        ActivityController<SingUpActivity_> form = Robolectric.buildActivity(SingUpActivity_.class).setup();
        openPicker(form.get());
        // Recreating the activity, as a rotation does, leaves no picker fragment behind.
        form.recreate();
        assertNull(form.get().getSupportFragmentManager().findFragmentByTag("datePicker"));
        // A new picker still works after recreation and writes to the new activity's field.
        DatePickerDialog dialog = openPicker(form.get());
        dialog.updateDate(1992, 4, 9);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Zero-based month 4 shows as 5.
        assertTrue(Host.await(() -> "1992-5-9".equals(((TextView) form.get().findViewById(R.id.sBirthday)).getText().toString())));
    }

    private Intent menuEntry(YgActivity screen, int id) {
        screen.mMenu.toggle();
        screen.mMenu.findViewById(id).performClick();
        // Waits for the menu to close after the click before reading the started intent.
        Host.await(() -> !screen.mMenu.isMenuShowing());
        return nextStarted();
    }

    @Test
    public void menuEntriesOpenTheirScreensAndLogOutClearsTheMember() {
        PhotoListActivity guest = Host.open(PhotoListActivity.class, null);
        // A guest sees just these two entries, in this order.
        assertEquals(Arrays.asList("Photos", "Log in"), Host.visibleTexts(guest.mMenu.findViewById(R.id.mMenuLayout)));
        assertEquals(LoginActivity.class.getName(), menuEntry(guest, R.id.mLogInOutBtn).getComponent().getClassName());

        assertTrue(Host.login("anna", "anna123"));
        // Drops the suggestions intent the login starts, so later reads see only menu intents.
        nextStarted();
        assertTrue(Host.await(() -> !UserFollowingList.getInstance().getFollowingIds(mContext).isEmpty()));
        // Stores a device id and registers it on the server for member 1, so log out has a token
        // to remove.
        YgSettings.getInstance(mContext).storeRegistrationId(mContext, "local-device");
        Utilities.getStringFromUrl(mServer.baseUrl() + "/api/v2/notifications/register/?member_id=1&device_token=local-device");
        PhotoListActivity feed = Host.open(PhotoListActivity.class, null);
        // Opening the feed fetches the count of new notifications, which is one here.
        assertTrue(Host.await(() -> YgSettings.getInstance(mContext).getNewNotificationCount() == 1));
        // Parallel arrays: entries[i] must open screens[i].
        int[] entries = {R.id.mAccountInfo, R.id.mPhotosBtn, R.id.mFriendStreamBtn, R.id.mMyPhotosBtn,
                R.id.mFindFriendsBtn, R.id.mAccountSetBtn};
        Class<?>[] screens = {ProfileActivity.class, PhotoListActivity.class, FollowersPhotoActivity.class,
                MyPhotoActivity_.class, FindUsersActivity_.class, AccountSetActivity_.class};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(screens[i].getName(), menuEntry(feed, entries[i]).getComponent().getClassName());
        }

        feed.mMenu.toggle();
        feed.mMenu.findViewById(R.id.mLogInOutBtn).performClick();
        // The click only asks for confirmation; the member stays logged in until the positive
        // button is pressed.
        assertTrue(User.isLogin(mContext));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Log out clears the stored registration id in the background.
        assertTrue(Host.await(() -> YgSettings.getInstance(mContext).getRegistrationId(mContext).isEmpty()));
        assertFalse(User.isLogin(mContext));
        assertEquals(set(), UserFollowingList.getInstance().getFollowingIds(mContext));
        assertEquals(1, new HashSet<User>(Arrays.asList(User.getFromSharedPreferences(mContext))).size()); // an empty id hashes
        assertEquals(0, YgSettings.getInstance(mContext).getNewNotificationCount());
        // Registering a probe token now gives a count of one, so the earlier token was removed on
        // the server.
        assertTrue(Utilities.getStringFromUrl(mServer.baseUrl()
                + "/api/v2/notifications/register/?member_id=1&device_token=probe").contains("\"devices_count\":\"1\""));
        // Log out returns to the feed, which then shows the guest buttons again.
        Intent back = nextStarted();
        assertEquals(PhotoListActivity.class.getName(), back.getComponent().getClassName());
        PhotoListActivity after = Host.open(PhotoListActivity.class, back);
        assertEquals(View.VISIBLE, after.findViewById(R.id.pLogin).getVisibility());
        assertEquals(View.VISIBLE, after.findViewById(R.id.pSignUp).getVisibility());
        assertFalse(after.findViewById(R.id.btnMakePhoto).getVisibility() == View.VISIBLE);
    }

    @Test
    public void suggestionsListFacebookFriendsAndFeaturedAccountsAndFollowAllOfThem() {
        // Lets the invite dialog present, so the invite button shows and a click on it is
        // recorded.
        FacebookDialog.setStandInCanPresent(true);
        final LoginActivity login = facebookLogin(new GraphUser("100001", "Anna", "Smith", null, null),
                new GraphUser("100004", "Dmitri", "Petrov", null, null), // by id and by name: once
                new GraphUser("100002", "Bob", "Other", null, null), // by id
                new GraphUser("555", "Emma", "Brown", null, null), // by name alone: not trusted
                new GraphUser("556", "Nobody", "Here", null, null)); // not a member
        assertTrue(Host.await(() -> login.isFinishing()));
        assertTrue(Host.await(() -> UserFollowingList.getInstance().getFollowingIds(mContext).equals(set("2", "3"))));
        final MotivationToFollowActivity_ screen = Host.open(MotivationToFollowActivity_.class, nextStarted());
        final ListView friends = (ListView) screen.findViewById(R.id.fmFbFriendsList);
        // Only the two friends matched by id make rows, and the one also matched by name appears
        // once.
        assertTrue(Host.await(() -> friends.getAdapter().getCount() == 2));
        // Rows show the members' names from the server, which can differ from the Facebook names
        // given.
        assertTrue(Host.visibleTexts(friends).containsAll(Arrays.asList("Dmitri Petrov", "Boris Ivanov")));
        // Without ONLY_SECOND_PAGE the screen opens on the first page.
        assertEquals(0, screen.mViewPager.getCurrentItem());
        screen.findViewById(R.id.mInviteFbFriends).performClick();
        assertTrue(FacebookDialog.wasStandInPresented());

        screen.findViewById(R.id.btnFollowAllFb).performClick();
        // Following all updates the local list at once: with 2 and 3 already followed, only 4 is
        // new.
        assertEquals(set("2", "3", "4"), UserFollowingList.getInstance().getFollowingIds(mContext));
        // The server catches up in the background.
        assertTrue(Host.await(() -> serverValues("/api/v2/members/following/1", "id").equals(set("2", "3", "4"))));

        // The right button moves to the second page and turns into Done.
        screen.findViewById(R.id.abRightButton).performClick();
        assertEquals(1, screen.mViewPager.getCurrentItem());
        assertEquals("Done", ((TextView) screen.findViewById(R.id.abRightButton)).getText().toString());
        final ListView featured = (ListView) screen.findViewById(R.id.fmRecommendedFriendsList);
        assertTrue(Host.await(() -> featured.getAdapter().getCount() == 4));
        screen.findViewById(R.id.btnFollowAllRecommended).performClick();
        // Member 5, one of the featured accounts, is now followed locally, and the server's set
        // grows to include it.
        assertTrue(UserFollowingList.getInstance().getFollowingIds(mContext).contains("5"));
        assertTrue(Host.await(() -> serverValues("/api/v2/members/following/1", "id").equals(set("2", "3", "4", "5"))));
        screen.findViewById(R.id.abRightButton).performClick();
        // Pressing Done on the second page closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutAFacebookSessionTheFriendsSearchStillAnswers() {
        final List<List<User>> answers = new ArrayList<List<User>>();
        FbHelper.makeRequestForFbFriends(mContext, answers::add);
        // The callback runs exactly once, with an empty list.
        assertTrue(Host.await(() -> answers.size() == 1 && answers.get(0).isEmpty()));
    }

    @Test
    public void onlySecondPageLocksThePagerAndTheInviteHidesWhenTheDialogCannotPresent() {
        assertTrue(Host.login("anna", "anna123"));
        MotivationToFollowActivity_ screen = Host.open(MotivationToFollowActivity_.class, nextStarted());
        // ONLY_SECOND_PAGE opens on page 1 with Done already shown, and the pager cannot be swiped
        // back.
        assertEquals(1, screen.mViewPager.getCurrentItem());
        assertEquals("Done", ((TextView) screen.findViewById(R.id.abRightButton)).getText().toString());
        assertEquals(NonSwipeableViewPager.ViewPagerType.NON_SWIPEABLE, screen.mViewPager.getViewPagerType());
        // Hidden because setUp left the dialog unable to present.
        assertEquals(View.GONE, screen.findViewById(R.id.mInviteFbFriends).getVisibility());
    }
}

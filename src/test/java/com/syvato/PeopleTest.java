/*
 * Exercises the profile, edit-profile, my-photos, friends'-stream and find-friends screens against
 * a local API server that is restarted for every test. Most tests log the seeded member in and
 * navigate from the feed's slide menu with fromMenu. They open whatever activity was started, then
 * poll the server over HTTP to confirm writes such as follows and profile edits. Several helpers
 * reach private fields by reflection (the refresh listener, the selected adapter) to trigger paths
 * that have no public entry point. Static state such as ProfileActivity's reload setting and the
 * following-id cache outlives a single test, which is why setUp resets what it can.
 */
package com.syvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.syvato.entities.Photo;
import com.syvato.entities.User;
import com.syvato.entities.UserFollowingList;
import com.syvato.server.ApiServer;
import com.syvato.utilities.Utilities;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Jobs 11 to 15: profile, edit profile, my photos, friends' stream, find friends. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = Host.start();
        // The static reload setting would otherwise leak between tests; the edit test below
        // depends on a set reload making a resumed profile finish and restart itself.
        ProfileActivity.mustReload(false);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Returns the raw API response body; the tests search it for follower usernames and member
     * fields.
     */
    private String server(String path) {
        return Utilities.getStringFromUrl(mServer.baseUrl() + "/api/v2/" + path);
    }

    /** Logs anna in and opens the launcher feed. */
    private static PhotoListActivity annasFeed() {
        assertTrue(Host.login("anna", "anna123"));
        return Host.open(PhotoListActivity.class, null);
    }

    /** Picks a menu entry in anna's feed; the intent the menu starts. */
    private static Intent fromMenu(int entry) {
        // The menu is toggled open before its entry is clicked. peekNextStartedActivity leaves the
        // intent in the queue, so the wait does not consume what getNextStartedActivity returns.
        final PhotoListActivity feed = annasFeed();
        feed.mMenu.toggle();
        feed.mMenu.findViewById(entry).performClick();
        assertTrue(Host.await(() -> shadowOf(feed).peekNextStartedActivity() != null));
        return shadowOf(feed).getNextStartedActivity();
    }

    /** Lets answers to requests that should not have been made arrive. */
    private static void settle() {
        // Half a second of wall-clock time; Host.await serves only as a pause here, so its result
        // is ignored.
        long end = System.currentTimeMillis() + 500;
        Host.await(() -> System.currentTimeMillis() > end);
    }

    private static List<String> texts(android.app.Activity a) {
        return Host.visibleTexts(a.getWindow().getDecorView());
    }

    private static Instrumentation host() {
        return InstrumentationRegistry.getInstrumentation();
    }

    private static void pull(SwipeRefreshLayout refresh) {
        // Nothing public fires the refresh listener the way a user's pull would, so the private
        // mListener field is read and onRefresh is called directly; this depends on that field
        // name in the support library.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
    }

    @Test
    public void memberProfileFromAFeedRowShowsTheServersDataAndFollowsAndUnfollows() {
        PhotoListActivity feed = annasFeed();
        final ListView list = (ListView) feed.findViewById(R.id.photo_list);
        // More than 20 rows are awaited so that the loaded feed includes a photo by member 4.
        assertTrue(Host.await(() -> list.getAdapter().getCount() > 20));
        // Adapter positions count header views, so the search starts after them. If no photo by
        // member 4 were loaded, the loop would run past the end and throw.
        int row = list.getHeaderViewsCount();
        while (!"4".equals(((Photo) list.getAdapter().getItem(row)).getMembersId())) {
            row++;
        }
        list.getAdapter().getView(row, null, list).findViewById(R.id.pUserName).performClick();
        final ProfileActivity profile = Host.open(ProfileActivity.class, shadowOf(feed).getNextStartedActivity());
        assertTrue(Host.await(() -> texts(profile).contains("POSTS")));
        List<String> shown = texts(profile);
        // The name is split into the first name with a trailing space and the last name, followed
        // by the posts, following and followers counts, each number before its label.
        assertEquals("Dmitri ", shown.get(0));
        assertEquals("Petrov", shown.get(1));
        assertEquals(asList("5", "POSTS", "2", "FOLLOWING", "0", "FOLLOWERS"), shown.subList(2, 8));
        // The loaded grid and list must match the header counts: five posts and two followed
        // members.
        assertTrue(Host.await(() -> ((GridView) profile.findViewById(R.id.pfPostsGrid)).getCount() == 5
                && ((ListView) profile.findViewById(R.id.pfFollowingList)).getCount() == 2));
        assertEquals(View.GONE, profile.findViewById(R.id.pfEditProfile).getVisibility());

        final ImageView follow = (ImageView) profile.findViewById(R.id.pfFollow);
        // Before the click the icon is pf_unfollow; after a follow the server has confirmed it is
        // pf_follow. The server's followers list and the local following-id cache must agree after
        // each click.
        assertEquals(R.drawable.pf_unfollow, shadowOf(follow.getDrawable()).getCreatedFromResId());
        follow.performClick();
        assertTrue(Host.await(() -> server("members/followers/4").contains("\"anna\"")));
        assertTrue(Host.await(() -> shadowOf(follow.getDrawable()).getCreatedFromResId() == R.drawable.pf_follow));
        assertTrue(UserFollowingList.getInstance().getFollowingIds(profile).contains("4"));
        follow.performClick();
        assertTrue(Host.await(() -> !server("members/followers/4").contains("\"anna\"")
                && !UserFollowingList.getInstance().getFollowingIds(profile).contains("4")));

        host().callActivityOnDestroy(profile); // its list adapters leave the bus with it
        assertThrows(IllegalArgumentException.class,
                () -> EventBus.getInstance().unregister(ReflectionHelpers.getField(profile, "mFollowingAdapter")));
    }

    @Test
    public void guestCannotFollowAndAClosedAccountClosesItsProfile() {
        // No login happens in this test, so the profile is viewed as a guest.
        Intent intent = new Intent().putExtra("membersId", "4");
        final ProfileActivity profile = Host.open(ProfileActivity.class, intent);
        assertTrue(Host.await(() -> texts(profile).contains("POSTS")));
        ImageView follow = (ImageView) profile.findViewById(R.id.pfFollow);
        assertEquals(R.drawable.pf_follow_disabled, shadowOf(follow.getDrawable()).getCreatedFromResId());
        follow.performClick();
        // Gives any follow request that was sent by mistake time to reach the server before the
        // empty followers list is checked.
        settle();
        assertTrue(server("members/followers/4").contains("\"results\":[]"));

        // Member 6 is a closed account in the server's data, and its profile finishes itself once
        // loaded.
        final ProfileActivity closed = Host.open(ProfileActivity.class, new Intent().putExtra("membersId", "6"));
        assertTrue(Host.await(closed::isFinishing));
    }

    @Test
    public void ownProfileOpensTheEditFormWhichSavesOnServerAndLocallyAndTheProfileReloads() {
        final ProfileActivity profile = Host.open(ProfileActivity.class, fromMenu(R.id.mAccountInfo));
        assertTrue(Host.await(() -> texts(profile).contains("POSTS")));
        // On one's own profile the follow button is gone and edit is shown instead.
        assertEquals(View.GONE, profile.findViewById(R.id.pfFollow).getVisibility());
        profile.findViewById(R.id.pfEditProfile).performClick();
        // Pausing the profile by hand stands in for leaving it for the form; the later resume is
        // where it notices the saved change.
        host().callActivityOnPause(profile);

        EditProfileActivity_ edit = Host.open(EditProfileActivity_.class, shadowOf(profile).getNextStartedActivity());
        // The form is prefilled with the first name, last name and email from the stored user.
        assertEquals(asList("Anna", "Smith", "anna@example.com"), texts(edit).subList(0, 3));
        edit.findViewById(R.id.epBirthdayButton).performClick();
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Folds year, month and day into one number so a single assertion checks the date;
        // DatePicker months are 0-based, so the 4 here means the fifth month.
        assertEquals(1990 * 10000 + 4 * 100 + 17, picker.getDatePicker().getYear() * 10000
                + picker.getDatePicker().getMonth() * 100 + picker.getDatePicker().getDayOfMonth());
        // Month 2 is 0-based, so the field shows 1991-3-9 (1-based month, no padding), while the
        // server stores the zero-padded 1991-03-09.
        picker.updateDate(1991, 2, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final TextView birthday = (TextView) edit.findViewById(R.id.epBirthday);
        assertTrue(Host.await(() -> birthday.getText().toString().equals("1991-3-9")));
        ((EditText) edit.findViewById(R.id.epFirstName)).setText("Annie");
        edit.findViewById(R.id.epSave).performClick();
        // A successful save closes the form. It updates both the server record and the user cached
        // in shared preferences, and the login survives it.
        assertTrue(Host.await(edit::isFinishing));
        String member = server("members/member_id/1");
        assertTrue(member, member.contains("\"firstname\":\"Annie\"") && member.contains("\"birthdate\":\"1991-03-09\""));
        assertEquals("Annie", User.getFromSharedPreferences(edit).getFirstname());
        assertTrue(User.isLogin(edit));

        // On resume the profile finishes and starts a fresh copy of itself, which must then show
        // the new first name.
        host().callActivityOnResume(profile);
        assertTrue(profile.isFinishing());
        final ProfileActivity reloaded = Host.open(ProfileActivity.class, shadowOf(profile).getNextStartedActivity());
        assertTrue(Host.await(() -> texts(reloaded).contains("Annie ")));
    }

    @Test
    public void editRefusedByTheServerShowsWhyAndKeepsTheForm() {
        assertTrue(Host.login("anna", "anna123"));
        EditProfileActivity_ edit = Host.open(EditProfileActivity_.class, null);
        ((EditText) edit.findViewById(R.id.epFirstName)).setText(" ");
        edit.findViewById(R.id.epSave).performClick();
        assertTrue(Host.await(() -> "The first name must not be empty".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(edit.isFinishing());
        assertEquals("Anna", User.getFromSharedPreferences(edit).getFirstname());
        assertTrue(server("members/member_id/1").contains("\"firstname\":\"Anna\""));
    }

    @Test
    public void myPhotosShowsOwnPhotosPullToRefreshReloadsAndTheCameraButtonOffersASource() throws Exception {
        final MyPhotoActivity_ mine = Host.open(MyPhotoActivity_.class, fromMenu(R.id.mMyPhotosBtn));
        final GridView grid = (GridView) mine.findViewById(R.id.gridListView);
        // Six photos, all by member 1, the logged-in member.
        assertTrue(Host.await(() -> grid.getCount() == 6));
        for (int i = 0; i < 6; i++) {
            assertEquals("1", ((Photo) grid.getAdapter().getItem(i)).getMembersId());
        }
        // Adds a seventh photo on the server without going through the screen, so the grid can
        // only reach 7 through the pull-to-refresh below.
        RequestParams upload = new RequestParams();
        upload.put("member_id", "1");
        upload.put("photo", new java.io.ByteArrayInputStream(new byte[]{1, 2, 3}), "new.jpg");
        YgHttpClient.postSync("https://host.example/api/v2/photos/upload/", upload, null);
        pull((SwipeRefreshLayout) mine.findViewById(R.id.photoRefresh));
        assertTrue(Host.await(() -> grid.getCount() == 7));

        mine.findViewById(R.id.btnMakePhoto).performClick();
        // The camera button asks for a source in a dialog instead of opening a camera directly.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void friendsStreamShowsOnlyFollowedMembersPhotosAlsoAfterAResume() {
        FollowersPhotoActivity stream = Host.open(FollowersPhotoActivity.class, fromMenu(R.id.mFriendStreamBtn));
        final ListView list = (ListView) stream.findViewById(R.id.photo_list);
        // The menu marks the entry of the current screen as selected and no other.
        assertTrue(stream.mMenu.findViewById(R.id.mFriendStreamBtn).isSelected());
        assertFalse(stream.mMenu.findViewById(R.id.mPhotosBtn).isSelected());
        // Ten photos, all by members 2 and 3, the members followed in the server's data.
        assertTrue(Host.await(() -> members(list).size() == 10));
        assertEquals(new HashSet<>(asList("2", "3")), new HashSet<>(members(list)));

        // Member 1 now follows member 5 on the server only; after the pause, resume and pull, the
        // stream refetches and gains member 5's five photos, reaching 15.
        server("members/follow/?member_id=1&following_id=5");
        host().callActivityOnPause(stream);
        host().callActivityOnResume(stream);
        pull((SwipeRefreshLayout) stream.findViewById(R.id.photoRefresh));
        assertTrue(Host.await(() -> members(list).size() == 15));
        assertEquals(new HashSet<>(asList("2", "3", "5")), new HashSet<>(members(list)));
    }

    /**
     * Collects the member id of every Photo item and skips adapter items of any other type, so
     * sizes count photos only.
     */
    private static List<String> members(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Photo) {
                out.add(((Photo) list.getAdapter().getItem(i)).getMembersId());
            }
        }
        return out;
    }

    @Test
    public void findFriendsSearchesFollowsFromTheListAndOpensAProfile() {
        FindUsersActivity_ find = Host.open(FindUsersActivity_.class, fromMenu(R.id.mFindFriendsBtn));
        final ListView list = (ListView) find.findViewById(R.id.fUsersList);
        EditText box = (EditText) find.findViewById(R.id.fSearchText);
        box.setText("emma");
        find.findViewById(R.id.fSearchButton).performClick();
        // The query "emma" matches exactly one member, whose row shows only the name among its
        // visible texts.
        assertTrue(Host.await(() -> list.getChildCount() == 1));
        assertEquals(asList("Emma Brown"), Host.visibleTexts(list));
        // Following from the search row reaches the server and the local following-id cache alike;
        // tapping the name opens that member's profile.
        list.getChildAt(0).findViewById(R.id.pfFollowChange).performClick();
        assertTrue(Host.await(() -> server("members/followers/5").contains("\"anna\"")));
        assertTrue(UserFollowingList.getInstance().getFollowingIds(find).contains("5"));
        list.getChildAt(0).findViewById(R.id.pfFollowName).performClick();
        Intent profile = shadowOf(find).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("5", profile.getStringExtra("membersId"));

        box.setText("ann");
        find.findViewById(R.id.fSearchButton).performClick();
        // The query "ann" finds the logged-in member (id 1), and their own row hides the follow
        // button. The second wait lets the list lay out the row before it is read.
        assertTrue(Host.await(() -> list.getAdapter().getCount() == 1
                && ((User) list.getAdapter().getItem(0)).getId().equals("1")));
        Host.await(() -> list.getChildCount() == 1);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.pfFollowChange).getVisibility());
        // A query of only spaces sends nothing new: after the pause the adapter still holds the
        // previous single result.
        box.setText("  ");
        find.findViewById(R.id.fSearchButton).performClick();
        settle();
        assertEquals(1, list.getAdapter().getCount());
    }
}

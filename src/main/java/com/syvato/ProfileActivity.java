/*
 * Shows one member's profile: name, avatar, a photo grid and following/followers lists in tabs,
 * plus a follow toggle or an edit button. onCreate decides whose profile this is from the intent,
 * fills the header, and fires independent server requests; createResponseForUser later builds the
 * tabs from the returned counts. The follow state lives in mIsFollow and the shared
 * UserFollowingList, and onClick and createResponseForChangeFollow keep the two in step. onResume
 * may restart the screen through reloadActivity when the logged-in user changed or the static
 * mustReload flag was set.
 */
package com.syvato;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.syvato.adapters.PhotoGridAdapter;
import com.syvato.adapters.UserListAdapter;
import com.syvato.entities.User;
import com.syvato.entities.UserFollowingList;
import com.syvato.utilities.GetPagingImagesTask;
import com.syvato.utilities.GetUsersTask;
import com.syvato.utilities.JSONParser;
import com.syvato.utilities.TabHelper;
import com.syvato.utilities.Utilities;

import java.util.Arrays;
import java.util.HashMap;

public class ProfileActivity extends YgActivity implements View.OnClickListener {
    /**
     * True when the current user follows the shown member; it picks which request onClick sends
     * and is flipped only after the server answers.
     */
    private boolean mIsFollow = false;
    private ImageView mFollowButton;
    private TextView mFirstName;
    private TextView mLastName;
    private ImageView mAvatarView;
    private String mCurrentUserId;
    private UserListAdapter mFollowersAdapter;
    private UserListAdapter mFollowingAdapter;

    private TabHost mTabHost;
    private TabHelper mTabHelper;

    /**
     * Id of the member whose profile is shown; it equals mCurrentUserId when the screen was opened
     * from the menu.
     */
    private String mProfileMembersId;

    /**
     * Set in onCreate only when someone was logged in then, so onResume closes the screen only on
     * a logout that happened while it existed.
     */
    private boolean mMustClose = false;

    /**
     * Static, so another screen can ask for a refresh before this one resumes; onResume clears it
     * when it reloads.
     */
    private static boolean mustReload = false;
    /**
     * Sets the static flag that the next onResume of this screen reads; passing true makes that
     * resume restart the screen.
     */
    public static void mustReload(boolean reloadOnResume){
        mustReload = reloadOnResume;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.profile);
        createActionBar();
        createSlidingMenu();
        setPressedButtonInMenu(R.id.mAccountInfo);
        hideActionBarLogo();
        showActionBarTitleText(getResources().getString(R.string.pfTitle));

        ///////Select UI Elements from xml
        mAvatarView = (ImageView) findViewById(R.id.pAvatar);
        mFirstName = (TextView) findViewById(R.id.pfFirstname);
        mLastName = (TextView) findViewById(R.id.pfLastname);
        mFollowButton = (ImageView) findViewById(R.id.pfFollow);
        ImageView editProfileButton =  (ImageView) findViewById(R.id.pfEditProfile);
        mFollowButton.setOnClickListener(this);
        editProfileButton.setOnClickListener(this);
        findViewById(R.id.pAvatar).setOnClickListener(this);

        /////Load current user data and members_id
        final User currentUser = User.getFromSharedPreferences(getApplicationContext());
        mCurrentUserId = currentUser.getId();
        Intent intent = getIntent();
        // The extra is read as a string, so any value other than "true" (ignoring case), including
        // a missing extra, means the screen was opened for another member.
        boolean isFromMenuClick=Boolean.parseBoolean(intent.getStringExtra("isFromMenuClick"));
        if (isFromMenuClick){
            mProfileMembersId =  mCurrentUserId;
            // The logged-in user's stored data fills the header at once; the member request below
            // refreshes it when it returns.
            showUserInfo(currentUser);
        }else {mProfileMembersId =intent.getStringExtra("membersId");
            // Disable and hide sliding menu, show back button
            super.disableAndHideSlidingMenu();
            showBackButton();
            // Disable notification ui
            hideNotificationUi();
        }
        //Edit profile button or follow/unfollow button
        if (User.getFromSharedPreferences(getApplicationContext()).getId().equals(mProfileMembersId)){
            mFollowButton.setVisibility(View.GONE);
            editProfileButton.setVisibility(View.VISIBLE);
            editProfileButton.setOnClickListener(this);
            showActionBarTitleText(getResources().getString(R.string.pfMyProfile));
        }else {
            editProfileButton.setVisibility(View.GONE);
            mFollowButton.setVisibility(View.VISIBLE);
            findViewById(R.id.pfFollow).setOnClickListener(this);
        }

        ///Request for user data:
        RequestParams params = new RequestParams();
        // The answer is handled by createResponseForUser, which fills the header and builds the
        // three tabs.
        YgHttpClient.post("https://www.photo-app.example/api/v2/members/member_id/" + mProfileMembersId, params, createResponseForUser());

        // check if Following, and set follow or unfollow image
        mIsFollow = UserFollowingList.getInstance().getFollowingIds(getApplicationContext()).contains(mProfileMembersId);
        if (mIsFollow) {
            mFollowButton.setImageResource(R.drawable.pf_follow);
        }else {
            mFollowButton.setImageResource(R.drawable.pf_unfollow);
        }
        //Disable follow button, for not logged in
        if (!User.isLogin(getApplicationContext())) {
            mFollowButton.setImageResource(R.drawable.pf_follow_disabled);
        }

        //// Set up user images grid
        GridView postGrid = (GridView) findViewById(R.id.pfPostsGrid);
        // The last argument is true when the grid shows someone else's photos.
        PhotoGridAdapter postAdapter = new PhotoGridAdapter(this,R.layout.grid_photo_item,(!currentUser.getId().equals(mProfileMembersId)));
        postGrid.setAdapter(postAdapter);
        // Loading starts at page 1; the URL names both the profile owner and the viewer.
        GetPagingImagesTask postLoadTask = new GetPagingImagesTask("https://www.photo-app.example/api/v2/photos/member_id/" + mProfileMembersId + "/member_id/" + currentUser.getId(), postAdapter, postGrid, null, null, 1, null, true);
        postLoadTask.execute();

        //// Set up following and followers list views
        ListView followingListView = (ListView) findViewById(R.id.pfFollowingList);
        ListView followersListView = (ListView) findViewById(R.id.pfFollowersList);
        mFollowingAdapter = new UserListAdapter(this, R.layout.follow_list_item);
        mFollowersAdapter = new UserListAdapter(this, R.layout.follow_list_item);
        followingListView.setAdapter(mFollowingAdapter);
        followersListView.setAdapter(mFollowersAdapter);
        mTabHost = (TabHost) findViewById(R.id.pfTabHost);
        // Both lists load page 1 independently into adapters that are kept as fields so onResume
        // and the tab listener can refresh them.
        GetUsersTask getFollowing = new GetUsersTask(this, "https://www.photo-app.example/api/v2/members/following/" + mProfileMembersId, mFollowingAdapter, followingListView, 1);
        getFollowing.execute();
        GetUsersTask getFollowers = new GetUsersTask(this, "https://www.photo-app.example/api/v2/members/followers/" + mProfileMembersId, mFollowersAdapter, followersListView, 1);
        getFollowers.execute();
        ////////// close this screen on resume if the user logs out meanwhile
        if (User.isLogin(getApplicationContext())){
            mMustClose = true;
        }
        // Read again so onResume can detect that a different user logged in since this point.
        mCurrentUserId = User.getFromSharedPreferences(getApplicationContext()).getId();
        if (!Utilities.isNetworkAvailable(getApplicationContext())){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.eNetworkNotAvalibale), Toast.LENGTH_LONG).show();
        }
    }

    //Click listeners
    @Override
    public void onClick(View v) {
        // Clicks go to the base class first; ids not matched below get no extra handling here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.pAvatar:
                // Tapping the avatar restarts the screen to refetch everything, if the network is
                // up.
                reloadActivity();
            break;
            case R.id.pfFollow:
				// The button fades out while the request runs; createResponseForChangeFollow fades
				// it back in with the new image.
				if (User.isLogin(getApplicationContext())){
					AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
					fadeOutAnimation.setDuration(500);
					fadeOutAnimation.setFillAfter(true);
					mFollowButton.startAnimation(fadeOutAnimation);

					RequestParams params = new RequestParams();
					params.put("member_id", mCurrentUserId);
					params.put("following_id", mProfileMembersId);
					// The current state picks the endpoint and the handler is told the new state,
					// so a following user sends unfollow and ends with mIsFollow false.
					if (mIsFollow) {
						YgHttpClient.post("https://www.photo-app.example/api/v2/members/unfollow/", params, createResponseForChangeFollow(false));
					} else {
						YgHttpClient.post("https://www.photo-app.example/api/v2/members/follow/", params, createResponseForChangeFollow(true));
					}
				}
                break;
            case R.id.pfEditProfile:
				Intent intent = new Intent(getApplicationContext(), EditProfileActivity_.class);
				startActivity(intent);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both null checks guard the case where onCreate did not get far enough to build the
        // adapters.
        if (mFollowersAdapter != null && mFollowingAdapter != null) {
            mFollowersAdapter.notifyDataSetChanged();
            mFollowingAdapter.notifyDataSetChanged();
        }
        // Logged out after having been logged in: the profile is closed instead of refreshed.
        if (!User.isLogin(getApplicationContext()) && mMustClose) {
            finish();
        } else {
			// A different account is now logged in, so the screen is rebuilt for it; the pending
			// mustReload request is consumed as well.
			if (!mCurrentUserId.equals(User.getFromSharedPreferences(getApplicationContext()).getId())) {
				mustReload=false;
				reloadActivity();
			} else if (mustReload){
				mustReload=false;
				reloadActivity();
			}
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapters registered themselves on the bus; the screen releases them with itself.
        EventBus.getInstance().unregister(mFollowingAdapter);
        EventBus.getInstance().unregister(mFollowersAdapter);
    }

    /**
     * Restarts the screen with its own intent and no transition in either direction, so the user
     * sees it refresh in place; offline it only shows a toast and keeps the current screen.
     */
    private void reloadActivity(){
		if (Utilities.isNetworkAvailable(getApplicationContext())) {
			finish();
			overridePendingTransition(0, 0);
			Intent intent = getIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}else{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.eNetworkNotAvalibale), Toast.LENGTH_LONG).show();
		}
    }

// RESPONSES　//////////////////////////////////////////////////////////////////////////////////////////
    private YgHttpClient.OnSuccessHandler createResponseForUser() {
        return new YgHttpClient.OnSuccessHandler() {
            @Override
            public void onSuccess(String content) {

                Log.d("", content);
                // Copies the shared tag list with one extra slot so the photo count is parsed too;
                // with n shared tags the copy holds n+1, the last being "uploaded_photos_count".
                String[] userTag = Arrays.copyOf(Const.USER_TAGS, Const.USER_TAGS.length + 1);
                userTag[Const.USER_TAGS.length] ="uploaded_photos_count";

                try {
                    // Only the first result is used; an empty result makes get(0) throw, which
                    // lands in the catch below and closes the screen.
                    HashMap<String, String> userData = JSONParser.getHashMapsFromString(ProfileActivity.this, content,"results", userTag).get(0);
                    final User user = new User(userData, User.LoginProvider.Undefined);

                    // Header views are updated on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUserInfo(user);
                        }
                    });

                    // Tabs are built only after the counts arrive, each label pairing a count with
                    // an upper-cased title.
                    mTabHelper = new TabHelper(mTabHost);
                    mTabHelper.setupTab(userData.get("uploaded_photos_count"), getResources().getString(R.string.pfPosts).toUpperCase(), R.id.pfPosts);
                    mTabHelper.setupTab(user.getFollowed_count(), getResources().getString(R.string.pfFollowing).toUpperCase(), R.id.pfFollowing);
                    mTabHelper.setupTab(user.getFollowers_count(), getResources().getString(R.string.pfFollowers).toUpperCase(), R.id.pfFollowers);
                    findViewById(R.id.pfFollowing).setOnClickListener(ProfileActivity.this);
                    findViewById(R.id.pfFollowers).setOnClickListener(ProfileActivity.this);
                    // On each tab switch the selected style is reapplied and both lists are
                    // redrawn.
                    mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                        @Override
                        public void onTabChanged(String tabId) {
                            mTabHelper.changeSelectedTabStyle(getApplicationContext());
                            mFollowingAdapter.notifyDataSetChanged();
                            mFollowersAdapter.notifyDataSetChanged();
                        }
                    });
                    // Styles the tab that is selected at first, before any change event fires.
                    mTabHelper.changeSelectedTabStyle(getApplicationContext());

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any parse or setup failure logs the trace and leaves the profile.
                    finish();
                }
            }
        };
    }

    /**
     * The handler captures the requested state and applies it only when the server answers, so
     * nothing changes locally if the request never succeeds.
     */
    private YgHttpClient.OnSuccessHandler createResponseForChangeFollow(final boolean mustFollow) {
        return new YgHttpClient.OnSuccessHandler() {
            @Override
            public void onSuccess(String content) {
                Log.i("changeFollow content", content);

                AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
                fadeInAnimation.setDuration(500);
                fadeInAnimation.setFillAfter(true);
                // The image matches the new state: pf_follow when now following, pf_unfollow
                // otherwise, the same mapping onCreate uses.
                if (mustFollow) {
                    mFollowButton.setImageResource(R.drawable.pf_follow);
                } else {
                    mFollowButton.setImageResource(R.drawable.pf_unfollow);

                }
                mFollowButton.startAnimation(fadeInAnimation);
                mIsFollow = mustFollow;
                // Stores the change in the shared following list, which onCreate reads to set the
                // button the next time a profile opens.
                UserFollowingList.getInstance().changeFollowing(getApplicationContext(),mProfileMembersId, mustFollow);

            }
        };
    }

////HELPERS //////////////////////////////////////////////////////

    private void showUserInfo(User user){
        user.showAvatar(mAvatarView, this, true);
        // The trailing space separates the first name from the last name shown in the next view.
        mFirstName.setText(user.getFirstname() + " ");
        mLastName.setText(user.getLastname());
        mFirstName.setVisibility(View.VISIBLE);
        mLastName.setVisibility(View.VISIBLE);
    }
}

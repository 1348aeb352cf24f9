/*
 * A sliding side menu attached to a YgActivity whose buttons open the app's screens.
 * attachToActivity must run first: it styles the menu, loads its layout, sets which items are
 * shown and wires every button to onClick. A click does not start an activity directly; onClick
 * stores the target Intent in mIntent, raises mMustOpenNewIntent and closes the menu, and onClosed
 * later launches that Intent. The login/logout button either opens the login screen or, after a
 * confirmation dialog, clears the stored user data and notification state and returns to the photo
 * list.
 */
package com.syvato;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.syvato.entities.User;
import com.syvato.entities.UserFollowingList;
import com.syvato.notification.NotificationHelper;

@SuppressLint("ViewConstructor")
public class YgMenu extends SlidingMenu implements View.OnClickListener, SlidingMenu.OnClosedListener {

    /**
     * Used as the context for every Intent and dialog, and for starting the chosen activity.
     */
    private final YgActivity mActivity;
    /**
     * Set by onClick and read by onClosed so that the chosen activity starts only once the closing
     * animation ends; onClosed resets it, so later closes by swiping start nothing.
     */
    private boolean mMustOpenNewIntent = false;
    /**
     * The pending target for onClosed; it is only meaningful while mMustOpenNewIntent is true.
     */
    private Intent mIntent;

    public YgMenu(YgActivity activity) {
        super(activity);
        mActivity = activity;
    }

    /**
     * The resId argument is used as the menu layout, while the menu itself is always attached in
     * SLIDING_CONTENT mode.
     */
    @Override
    public void attachToActivity(Activity activity, int resId) {
        activity.setTitle("SyvaTo");

        setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        setShadowWidthRes(R.dimen.shadow_width);
        setShadowDrawable(R.drawable.menu_shadow);
        setBehindOffsetRes(R.dimen.slidingmenu_offset);
        setFadeDegree(0.35f);
        super.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);

        // This must come before recreateMenu and the findViewById calls below, because all of
        // those views live in the menu layout that this inflates.
        setMenu(resId);

        recreateMenu();

        // All seven menu entries share this class as their listener, so onClick tells them apart
        // by view id.
        findViewById(R.id.mAccountInfo).setOnClickListener(this);

        findViewById(R.id.mPhotosBtn).setOnClickListener(this);
        findViewById(R.id.mFriendStreamBtn).setOnClickListener(this);
        findViewById(R.id.mMyPhotosBtn).setOnClickListener(this);

        findViewById(R.id.mFindFriendsBtn).setOnClickListener(this);
        findViewById(R.id.mAccountSetBtn).setOnClickListener(this);
        findViewById(R.id.mLogInOutBtn).setOnClickListener(this);
    }

    /**
     * Chooses the target Intent for the clicked id; for every case except a confirmed logout, the
     * shared block at the end closes the menu and marks the Intent for onClosed.
     */
    @Override
    public void onClick(View v) {
        boolean btnClicked = false;
        switch (v.getId()) {
            case R.id.mAccountInfo:
                mIntent = new Intent(mActivity, ProfileActivity.class);
                mIntent.putExtra("isFromMenuClick", "true");
                btnClicked = true;
                break;
            case R.id.mPhotosBtn:
                mIntent = new Intent(mActivity, PhotoListActivity.class);
                btnClicked = true;
                break;
            case R.id.mFriendStreamBtn:
                mIntent = new Intent(mActivity, FollowersPhotoActivity.class);
                btnClicked = true;
                break;
            case R.id.mMyPhotosBtn:
                mIntent = new Intent(mActivity, MyPhotoActivity_.class);
                btnClicked = true;
                break;
            case R.id.mFindFriendsBtn:
                mIntent = new Intent(mActivity, FindUsersActivity_.class);
                btnClicked = true;
                break;
            case R.id.mAccountSetBtn:
                mIntent = new Intent(mActivity, AccountSetActivity_.class);
                btnClicked = true;
                break;
            case R.id.mLogInOutBtn:
                // When logged in, the dialog is shown and the switch breaks before btnClicked is
                // set, so the menu stays open unless the user confirms.
                if (User.isLogin(getContext())) {   //must logout
                    new AlertDialog.Builder(mActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.mLogOut)
                            .setMessage(R.string.qLogout)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                // Logout order: reset the unread count and disable notifications,
                                // unregister from the notification service, hide the notification
                                // UI, then clear the stored user, the following list and the
                                // avatar, and finally drop the Facebook login.
                                public void onClick(DialogInterface dialog, int which) {
                                    YgSettings.getInstance(getContext()).setNewNotificationCount(0);
                                    YgSettings.getInstance(getContext()).setNotificationEnable(false);
                                    new NotificationHelper(mActivity).unregisterUser();
                                    mActivity.hideNotificationUi();
                                    User.clearSharedPreference(mActivity);
                                    UserFollowingList.getInstance().clearListOfFollowing(mActivity);
                                    User.setAvatar(null);
                                    // With an open active session, its cached token is cleared; if
                                    // no session is active, a new one is made active only so that
                                    // closeAndClearTokenInformation can wipe any token left in
                                    // storage.
                                    Session session = Session.getActiveSession();
                                    if (session != null) {
                                        if (!session.isClosed()) {
                                            session.closeAndClearTokenInformation();
                                        }
                                    } else {
                                        session = new Session(mActivity);
                                        Session.setActiveSession(session);
                                        session.closeAndClearTokenInformation();
                                    }
                                    // After logout the app returns to the public photo list;
                                    // because this path skips btnClicked, it closes the menu and
                                    // sets the flag itself.
                                    mIntent = new Intent(mActivity, PhotoListActivity.class);
                                    toggle();
                                    mMustOpenNewIntent = true;
                                }

                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                    break;

                }
                // Only reached when logged out, because the logged-in branch always breaks above.
                mIntent = new Intent(mActivity, LoginActivity.class);
                btnClicked = true;
                break;
        }
        // toggle closes the menu, which is open whenever its buttons can be clicked.
        if (btnClicked) {
            toggle();
            mMustOpenNewIntent = true;
        }
    }

    /**
     * Rebuilds the menu for the current login state; call it again after logging in or out,
     * because the views keep their last visibility otherwise.
     */
    public void recreateMenu() {
        User currentUser = User.getFromSharedPreferences(mActivity);
        float displayDensity = getResources().getDisplayMetrics().density;
        if (User.isLogin(mActivity)) {
            ((TextView) findViewById(R.id.mUserName)).setText(currentUser.getFirstname() + " " + currentUser.getLastname());
            ImageView avatarView = (ImageView) findViewById(R.id.mAvatar);

            User.showCurrentUserAvatar(mActivity, avatarView);

            // mPhotosBtn is never hidden or shown here, so it stays visible in both states.
            findViewById(R.id.mAccountInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.mMyPhotosBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.mFriendStreamBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.mFindFriendsBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.mAccountSetBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.mLogInOutBtn).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.mLogOutText)).setText(R.string.mLogOut);

            // Sizes are given in dp and converted by density; at density 2.0 the line is 4 px high
            // with no margin and the list has no top padding.
            LinearLayout.LayoutParams paramsForLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (2 * displayDensity));
            paramsForLine.setMargins(0, 0, 0, 0);
            findViewById(R.id.mTopLine).setLayoutParams(paramsForLine);
            findViewById(R.id.mMenuLayout).setPadding(0, 0, 0, 0);
        } else {
            // Logged out, only the photo list and the login button remain visible.
            findViewById(R.id.mAccountInfo).setVisibility(View.GONE);
            findViewById(R.id.mFriendStreamBtn).setVisibility(View.GONE);
            findViewById(R.id.mMyPhotosBtn).setVisibility(View.GONE);
            findViewById(R.id.mFindFriendsBtn).setVisibility(View.GONE);
            findViewById(R.id.mAccountSetBtn).setVisibility(View.GONE);
            findViewById(R.id.mLogInOutBtn).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.mLogOutText)).setText(R.string.Login);

            // At density 2.0 this gives a 2 px line indented by 32 px and a 110 px top padding;
            // the int cast truncates, so at density 1.5 the line is 1 px high.
            LinearLayout.LayoutParams paramsForLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * displayDensity));
            paramsForLine.setMargins((int) (16 * displayDensity), 0, 0, 0);
            findViewById(R.id.mTopLine).setLayoutParams(paramsForLine);
            findViewById(R.id.mMenuLayout).setPadding(0, (int) (55 * displayDensity), 0, 0);
        }
        (findViewById(R.id.mMenuLayout)).requestLayout();
        requestFocus();
    }

    /**
     * Launches the Intent chosen in onClick, if any, and then clears the flag so the same Intent
     * is not launched again.
     */
    @Override
    public void onClosed() {
        if (mMustOpenNewIntent) {
            // SINGLE_TOP together with CLEAR_TOP reuses a running instance of the target and drops
            // the activities above it; NEW_TASK and NO_ANIMATION make the launch start in a task
            // without a transition.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(mIntent);
            mMustOpenNewIntent = false;
        }
        (findViewById(R.id.mMenuLayout)).requestLayout();
        requestFocus();
    }

    @SuppressWarnings("unused")
    private void NotAvailable() {
        new AlertDialog.Builder(mActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.Message)
                .setMessage(R.string.NotUnavailable)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }

                })
                .show();
    }
}

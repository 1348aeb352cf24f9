/*
 * Base activity for every screen, giving a shared custom action bar and sliding menu. A subclass
 * calls createActionBar first, then the optional show and hide helpers, and createSlidingMenu
 * after that so the menu button and logo get wired; the helpers that use mActionBarView or mMenu
 * assume those calls were made. While resumed, the screen listens for the local new-notification
 * broadcast and redraws the unread counter from YgSettings, and onResume also rebuilds the menu.
 * All action bar buttons go through onClick, which calls the listeners stored by
 * showRightActionBarButton and showUseButton.
 */
package com.syvato;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvato.entities.User;
import com.syvato.notification.GcmIntentService;

/**
 * Base of every screen: the custom action bar (logo, title, back, right and use buttons, the
 * notification icon with its unread counter) and the sliding menu.
 */
public class YgActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Null until createSlidingMenu runs; subclasses such as FollowersPhotoActivity look entries up
     * in it.
     */
    protected YgMenu mMenu;
    /**
     * Null until createActionBar runs; the methods that may run before it check for null.
     */
    private View mActionBarView;
    private OnUseListener mOnUseListener;
    private OnUseListener mOnRightButtonListener;
    /**
     * Set by hideNotificationUi. It lasts while a member is signed in; a guest has no notification
     * UI anyway, and the next sign-in on this screen shows it again.
     */
    private boolean mNotificationUiHidden = false;

    /**
     * Registered in onResume and unregistered in onPause, so the counter updates live only while
     * the screen is in front; onResume refreshes once to catch anything that arrived in between.
     */
    private final BroadcastReceiver mNewNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNotificationCounterUi();
        }
    };

    public interface OnUseListener {
        void onUse();
    }

    /**
     * An overload, not an override, of onCreate: a subclass calls it from its own onCreate to set
     * the given layout.
     */
    protected void onCreate(Bundle savedInstanceState, int layoutRes) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mNewNotificationReceiver,
                new IntentFilter(GcmIntentService.NEW_NOTIFICATION_SEND));
        // The member may have signed in or out while this screen was away.
        if (mMenu != null) {
            mMenu.recreateMenu();
        }
        refreshNotificationCounterUi();
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, mirroring the registration in onResume so the
        // receiver is not registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewNotificationReceiver);
        super.onPause();
    }

    /*
     *
     * Action bar
     *
     * */

    public void createActionBar() {
        // Uses the platform ActionBar, so the theme must provide one. Home and title are hidden,
        // and the custom view fills the bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // Inflated with the bar's themed context and no parent; the layout params given to
        // setCustomView size it.
        mActionBarView = LayoutInflater.from(actionBar.getThemedContext()).inflate(R.layout.action_bar, null);
        actionBar.setCustomView(mActionBarView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // All four buttons share this activity as their listener; onClick tells them apart by id.
        mActionBarView.findViewById(R.id.abBackButton).setOnClickListener(this);
        mActionBarView.findViewById(R.id.abRightButton).setOnClickListener(this);
        mActionBarView.findViewById(R.id.abUseButton).setOnClickListener(this);
        mActionBarView.findViewById(R.id.abNotification).setOnClickListener(this);

        // Shows the counter as soon as the bar exists; the call in onResume redraws it again
        // later.
        refreshNotificationCounterUi();
    }

    public void hideActionBarLogo() {
        mActionBarView.findViewById(R.id.abLogo).setVisibility(View.GONE);
    }

    public void showActionBarTitleText(String title) {
        TextView titleView = (TextView) mActionBarView.findViewById(R.id.abTitle);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows text (a count) beside the title.
     */
    public void showTitleCounterText(String counter) {
        TextView counterView = (TextView) mActionBarView.findViewById(R.id.abTitleCounter);
        counterView.setText(counter);
        counterView.setVisibility(View.VISIBLE);
    }

    /**
     * The back button finishes the screen.
     */
    public void showBackButton() {
        mActionBarView.findViewById(R.id.abBackButton).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the text button at the right; calling it again replaces the text and the listener.
     */
    public void showRightActionBarButton(int textRes, OnUseListener listener) {
        mOnRightButtonListener = listener;
        TextView button = (TextView) mActionBarView.findViewById(R.id.abRightButton);
        button.setText(textRes);
        button.setVisibility(View.VISIBLE);
    }

    public void showUseButton(OnUseListener listener) {
        mOnUseListener = listener;
        mActionBarView.findViewById(R.id.abUseButton).setVisibility(View.VISIBLE);
    }

    public void hideNotificationUi() {
        // The flag is set even when there is no bar yet, so refreshNotificationCounterUi keeps the
        // icon hidden once the bar is created.
        mNotificationUiHidden = true;
        if (mActionBarView != null) {
            mActionBarView.findViewById(R.id.abNotification).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the stored count of new notifications on the icon; a guest gets no icon and a count of
     * 0 no counter. Does nothing on a screen without the custom action bar.
     */
    public void refreshNotificationCounterUi() {
        if (mActionBarView == null) {
            return;
        }
        View notification = mActionBarView.findViewById(R.id.abNotification);
        if (!User.isLogin(this)) {
            mNotificationUiHidden = false;
            notification.setVisibility(View.GONE);
            return;
        }
        // A hidden icon stays hidden, and its counter is not redrawn.
        if (mNotificationUiHidden) {
            return;
        }
        notification.setVisibility(View.VISIBLE);

        TextView counter = (TextView) mActionBarView.findViewById(R.id.abNotificationCounter);
        // A stored count of 3 shows "3"; 0 or less hides the badge but keeps the icon.
        int count = YgSettings.getInstance(this).getNewNotificationCount();
        if (count > 0) {
            counter.setText(String.valueOf(count));
            counter.setVisibility(View.VISIBLE);
        } else {
            counter.setVisibility(View.GONE);
        }
    }

    /*
     *
     * Sliding menu
     *
     * */

    /**
     * Attaches the side menu; the menu button and the logo in the action bar toggle it.
     */
    public void createSlidingMenu() {
        // Each call builds a new YgMenu, which is also set as its own closed listener.
        mMenu = new YgMenu(this);
        mMenu.attachToActivity(this, R.layout.sliding_menu);
        mMenu.setOnClosedListener(mMenu);

        // Without the action bar only swiping opens the menu, so createActionBar has to run first
        // for the menu button and logo to toggle it.
        if (mActionBarView != null) {
            View menuButton = mActionBarView.findViewById(R.id.abMenuButton);
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(this);
            mActionBarView.findViewById(R.id.abLogo).setOnClickListener(this);
        }
    }

    /**
     * Marks the menu entry of this screen.
     */
    public void setPressedButtonInMenu(int id) {
        // Needs createSlidingMenu to have run and the id to exist in the menu layout; otherwise
        // findViewById returns null.
        View button = mMenu.findViewById(id);
        button.setSelected(true);
        button.setBackgroundColor(getResources().getColor(R.color.white_gray));
    }

    /**
     * Closes the menu and stops it from opening again, by swipe or from the action bar.
     */
    public void disableAndHideSlidingMenu() {
        // The menu is closed before sliding is turned off, so it cannot be left open.
        mMenu.showContent();
        mMenu.setSlidingEnabled(false);
        if (mActionBarView != null) {
            mActionBarView.findViewById(R.id.abMenuButton).setVisibility(View.GONE);
            View logo = mActionBarView.findViewById(R.id.abLogo);
            // The logo loses both its listener and its clickability, so taps no longer reach the
            // toggle in onClick.
            logo.setOnClickListener(null);
            logo.setClickable(false);
        }
    }

    /**
     * Lets go of the drawables under a view that the screen no longer needs, so they can be
     * collected while the screen is finishing.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            // Dropping the callback breaks the drawable's reference back to its view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses depth first through every child; a plain view stops after its own
            // background.
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
        }
    }

    /**
     * Handles the action bar's buttons; subclasses that handle clicks of their own call it first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The menu button and the logo both toggle the menu.
            case R.id.abMenuButton:
            case R.id.abLogo:
                mMenu.toggle();
                break;
            case R.id.abBackButton:
                finish();
                break;
            case R.id.abRightButton:
                mOnRightButtonListener.onUse();
                break;
            case R.id.abUseButton:
                mOnUseListener.onUse();
                break;
            case R.id.abNotification:
                Intent intent = new Intent(this, NotificationListActivity.class);
                // From the notification list itself, the tap does not stack a second list.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}

/*
 * Account settings screen on YgActivity's action bar and sliding menu. init first shows the stored
 * state (Facebook link, notification switch, photo quality) and only then attaches listeners, so
 * each later change writes straight to YgSettings. The switch also registers or unregisters the
 * device through NotificationHelper. Connecting Facebook opens a session whose status callback
 * comes from LoginActivity. The login result reaches that session through onActivityResult, and
 * the callback then calls FbUiTuning to swap the button for the member's name.
 */
package com.syvato;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.Session;
import com.syvato.entities.User;
import com.syvato.notification.NotificationHelper;

import java.util.Arrays;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;

/**
 * Account settings: link a Facebook account, push notifications on or off, and the quality of the
 * photos the member takes.
 */
@EActivity(R.layout.account_set)
public class AccountSetActivity extends YgActivity {
    @ViewById(R.id.asFbConnect)
    Button mFbConnect;
    @ViewById(R.id.asFbName)
    TextView mFbName;
    @ViewById(R.id.asNotification)
    Switch mNotification;
    @ViewById(R.id.asQuality)
    RadioGroup mQuality;
    /** One label per Const.Quality value, in the enum's order. */
    @StringArrayRes(R.array.asQualityNames)
    String[] mQualityNames;

    @AfterViews
    void init() {
        // The menu must exist before setPressedButtonInMenu, which looks the entry up inside it.
        createActionBar();
        createSlidingMenu();
        setPressedButtonInMenu(R.id.mAccountSetBtn);

        // Reads the saved user, so a Facebook link made on another screen shows here as well.
        FbUiTuning();

        // The listener is set after the switch shows the stored state, so showing it does not
        // register or unregister again.
        mNotification.setChecked(YgSettings.getInstance(getApplicationContext()).isNotificationEnable());
        mNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setting is stored first, whatever the registration call then does.
                YgSettings.getInstance(getApplicationContext()).setNotificationEnable(isChecked);
                if (isChecked) {
                    new NotificationHelper(AccountSetActivity.this).registerUser();
                } else {
                    new NotificationHelper(AccountSetActivity.this).unregisterUser();
                }
            }
        });

        Const.Quality current = YgSettings.getInstance(getApplicationContext()).getPhotoQuality();
        // One radio button per enum value, built at runtime. The order of Const.Quality decides
        // both the order on screen and the label index: HIGH has ordinal 1 and gets
        // mQualityNames[1].
        for (Const.Quality quality : Const.Quality.values()) {
            RadioButton button = new RadioButton(this);
            // A generated id gives each button a distinct id, which RadioGroup.check and the
            // checked-id callback depend on.
            button.setId(View.generateViewId());
            button.setText(mQualityNames[quality.ordinal()]);
            button.setTag(quality);
            mQuality.addView(button);
            // check runs before the group has a listener, so showing the stored value does not
            // write it back.
            if (quality == current) {
                mQuality.check(button.getId());
            }
        }
        mQuality.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The tag set while building the buttons maps the checked id back to its enum
                // value.
                Const.Quality quality = (Const.Quality) group.findViewById(checkedId).getTag();
                YgSettings.getInstance(getApplicationContext()).setPhotoQuality(quality);
            }
        });
    }

    /**
     * Opens a new Facebook session; LoginActivity's callback links the account and then calls
     * FbUiTuning.
     */
    @Click(R.id.asFbConnect)
    void connectFacebook() {
        // As LoginActivity.onCreate does: the callback goes on only while this is true.
        LoginActivity.isFirstCallback = true;
        // A fresh session replaces any active one, so each tap starts the login anew.
        Session session = new Session(getApplicationContext());
        Session.setActiveSession(session);
        Session.OpenRequest request = new Session.OpenRequest(this);
        // Only these two read permissions are requested.
        request.setPermissions(Arrays.asList("email", "user_birthday"));
        session.openForRead(request.setCallback(LoginActivity.getFbStatusCallback(this)));
    }

    /**
     * Shows whether the saved user came through Facebook: its name in place of the connect
     * button, or the button.
     */
    public void FbUiTuning() {
        User user = User.getFromSharedPreferences(getApplicationContext());
        // Only the Facebook provider counts as linked; any other provider shows the connect
        // button.
        if (user.getLoginProvider() == User.LoginProvider.Facebook) {
            mFbName.setText(user.getFirstname() + " " + user.getLastname());
            mFbName.setVisibility(View.VISIBLE);
            mFbConnect.setVisibility(View.GONE);
        } else {
            mFbName.setVisibility(View.GONE);
            mFbConnect.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // As in LoginActivity: the Facebook login flow completes through the session.
        Session session = Session.getActiveSession();
        if (session != null) {
            // The Facebook SDK's login dialog returns here, and without this forwarding the
            // session would not finish opening, so the status callback would not run.
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}

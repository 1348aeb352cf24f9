/*
 * Signs a user in either by posting a username and password to the app server or through a
 * Facebook session, and stores the resulting User in shared preferences. Both paths end the same
 * way: the user is saved, the ids of followed members are fetched page by page on a background
 * thread, statistics are sent, and a motivation screen opens once per user id. The Facebook path
 * runs through a status callback that calls checkFbAuth. The static isFirstCallback flag lets only
 * the first opened-session callback start a profile request. Other activities reuse the same logic
 * through getFbStatusCallback.
 */
package com.syvato;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.loopj.android.http.RequestParams;
import com.syvato.analytics.StatisticsDBHelper;
import com.syvato.entities.User;
import com.syvato.entities.UserFollowingList;
import com.syvato.utilities.JSONParser;
import com.syvato.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The sliding menu and action bar come from YgActivity; this class adds the password form, the
 * Facebook button and the shared Facebook completion logic.
 */
public class LoginActivity extends YgActivity implements View.OnClickListener {
    private Button mFacebook;
    /**
     * Built with flagToFinish true, so a successful Facebook login here finishes this activity
     * instead of updating account settings.
     */
    private final FacebookSessionStatusCallback mFbStatusCallback = new FacebookSessionStatusCallback(this, true);
    /**
     * Static, so it is shared by every activity using a FacebookSessionStatusCallback. It is set
     * back to true for each new login attempt and cleared once a profile request has been started.
     */
    public static boolean isFirstCallback = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.login);
        createActionBar();

        //To wrap menu bar to the main activities
        createSlidingMenu();
        setPressedButtonInMenu(R.id.mLogInOutBtn);
        findViewById(R.id.lLogin).setOnClickListener(this);
        //init FB button - first we have to enable FB
        isFirstCallback = true;
        // Any leftover session is closed and its token cleared, so a Facebook login from this
        // screen always starts from a fresh session.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }

        mFacebook = (Button) findViewById(R.id.login_button);
        mFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wait indicator replaces the form until checkFbAuth either finishes the login
                // or sees the session closed and shows the form again.
                findViewById(R.id.loginWait).setVisibility(View.VISIBLE);
                findViewById(R.id.loginLayout).setVisibility(View.INVISIBLE);
                // A new session is made the active one, because checkFbAuth and onActivityResult
                // both read Session.getActiveSession() rather than this local.
                Session session = new Session(getApplicationContext());
                Session.setActiveSession(session);
                Session.OpenRequest request = new Session.OpenRequest(LoginActivity.this);
                List<String> permission = new ArrayList<String>();
                permission.add("email");
                permission.add("user_birthday");
                request.setPermissions(permission);
                // Read permissions are limited to email and birthday; the callback fires on each
                // session state change, not only on success.
                session.openForRead(request.setCallback(mFbStatusCallback));

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A stored login skips this screen: the photo list is opened with CLEAR_TOP so this
        // activity is not left on the back stack, and then it finishes.
        if (User.isLogin(getApplicationContext())) {
            Intent intent = new Intent(getApplicationContext(), PhotoListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * With flagToFinish false, a successful login shows a greeting and casts the activity to
     * AccountSetActivity_, so the activity passed in must be of that type.
     */
    public static FacebookSessionStatusCallback getFbStatusCallback(Activity activity) {
        return new FacebookSessionStatusCallback(activity, false);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.lLogin: {
                // Credentials are sent as form fields api_username and api_password; nothing is
                // checked locally, so empty fields are posted as empty strings.
                RequestParams params = new RequestParams();
                String username = String.valueOf(((TextView) findViewById(R.id.lUsername)).getText());
                params.put("api_username", username);
                String pass = String.valueOf(((TextView) findViewById(R.id.lPass)).getText());
                params.put("api_password", pass);
                YgHttpClient.post("https://api.photo-social.example/api/auth", params, new YgHttpClient.OnSuccessHandler() {
                    @Override
                    public void onSuccess(String response) {
                        // Only the first entry of the "results" array is used. An empty result
                        // changes nothing, so the form simply stays on screen.
                        List<HashMap<String, String>> userInfo = JSONParser.getHashMapsFromString(LoginActivity.this, response, "results", Const.USER_TAGS);
                        Log.d("login result", response);
                        if (!userInfo.isEmpty()) {
                            HashMap<String, String> rawUser = userInfo.get(0);
                            User user = new User(rawUser, User.LoginProvider.SyvaTo);

                            // Saved before the follow list and statistics calls, which can then
                            // read the stored user.
                            User.saveToSharedPreferences(user, getApplicationContext());
                            setFollowingsListToPref(user.getId(), getApplicationContext());

                            finish();
                            new StatisticsDBHelper(getApplicationContext()).sendInfoToServer(getApplicationContext());

                            // The motivation screen is shown once per user id; marking the id
                            // first keeps later logins from showing it again.
                            if (!YgSettings.getInstance(LoginActivity.this).isUserSeeMotivation(user.getId())) {
                                YgSettings.getInstance(LoginActivity.this).addUserWhichSeeMotivation(user.getId());

                                // The "true" extra makes MotivationToFollowActivity open straight
                                // on its recommended page with swiping off.
                                Intent intent = new Intent(getApplicationContext(), MotivationToFollowActivity_.class);
                                intent.putExtra("only_second_page", "true");
                                startActivity(intent);
                            }

                            finish();
                        }
                    }
                });
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result of the Facebook login screen to the active session, which then moves
        // to its next state and triggers the status callback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Adapts the SDK status callback to checkFbAuth, carrying the activity and whether a
     * successful login should finish it.
     */
    static class FacebookSessionStatusCallback implements Session.StatusCallback {
        private final Activity activity;
        private final boolean flagToFinish;

        public FacebookSessionStatusCallback(Activity activity, boolean flagToFinish) {
            this.activity = activity;
            this.flagToFinish = flagToFinish;
        }

        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
            // The session state and exception are not passed on; checkFbAuth reads the state again
            // from the active session.
            checkFbAuth(activity, flagToFinish);
        }
    }

    /**
     * Runs on its own thread, so the caller continues at once and the stored follow list is filled
     * in later.
     */
    private static void setFollowingsListToPref(final String id, final Context context) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    List<String> ids = new ArrayList<String>();
                    // Pages start at 1 and are read until one comes back empty. For example, pages
                    // of 20 and 5 members followed by an empty page give 25 ids after three
                    // requests.
                    for (int i = 1; ; i++) {
                        List<HashMap<String, String>> userInfo = JSONParser.getHashMapsFromUrl(null, "https://api.photo-social.example/api/v2/members/following/" + id + "?page=" + i, "results", Const.USER_TAGS);
                        for (HashMap<String, String> map : userInfo) {
                            ids.add(map.get("id"));
                        }
                        // The ids of a page are added before this check, so the empty page that
                        // ends the loop contributes nothing.
                        if (userInfo.size() <= 0) {
                            break;
                        }
                    }
                    // A set drops any id repeated across pages; it is only stored once every page
                    // has been read.
                    UserFollowingList.getInstance().setListOfFollowing(new HashSet<String>(ids), context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, "setFollowing Thread");
        t.start();
    }

    /**
     * Looks up the app-server account linked to a Facebook user id, sending the Facebook token
     * along with the request.
     */
    private static class getSyvaToIdFormFbId extends AsyncTask<Void, Void, HashMap<String, String>> {
        final String id;
        final String fbtoken;

        public getSyvaToIdFormFbId(String id, String fbtoken) {
            super();
            this.id = id;
            this.fbtoken = fbtoken;
        }

        @Override
        protected HashMap<String, String> doInBackground(Void... voids) {
            HashMap<String, String> infoFromYgServer = new HashMap<String, String>();
            HashMap<String, String> result;

            try {
                List<HashMap<String, String>> out = JSONParser.getHashMapsFromUrl(null, "https://api.photo-social.example/api/v2/members/member_fbid/" + id + "?fbtoken=" + fbtoken, "results", Const.USER_TAGS);
                // On success the raw first result is returned, not the copied map below; an empty
                // result throws here and goes to the catch.
                result = out.get(0);

                infoFromYgServer.put("id", result.get("id"));
                infoFromYgServer.put("notBanned", result.get("is_active"));
                infoFromYgServer.put("deleted", result.get("deleted"));
                infoFromYgServer.put("avatar", result.get("avatar_url"));
            } catch (Exception e) {
                Log.e("Error get user info via Fb-key", e.toString());
                result = infoFromYgServer;
            }

            return result;
        }
    }

    private static void checkFbAuth(final Activity activity, final boolean flagToFinish) {
        // The active session must be non-null here, because its state is read without a check.
        final Session session = Session.getActiveSession();
        Log.d("Fb", "session " + session.getState().toString());
        // Only the first callback that sees an opened session starts a profile request. Clearing
        // the flag at once keeps repeated opened-state callbacks from starting more requests.
        if (session.isOpened() && isFirstCallback) {
            isFirstCallback = false;
            Request.GraphUserCallback request = new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {
                        // Any stored user is cleared before the new one is built, so a deleted or
                        // banned result leaves nobody logged in.
                        User.clearSharedPreference(activity);
                        HashMap<String, String> accountInfo;
                        User yUser;
                        String userId = "", notBanned = "", deleted = "", avatar = "";

                        try {
                            // This waits for the lookup to finish; the callback runs on the
                            // request's own thread. Any failure here, including a missing avatar
                            // value, drops into the catch block, which builds the user from the
                            // Graph profile instead.
                            accountInfo = new getSyvaToIdFormFbId(user.getId(), session.getAccessToken()).execute(null, null, null).get();

                            userId = accountInfo.get("id");
                            avatar = accountInfo.get("avatar_url");
                            notBanned = accountInfo.get("is_active");
                            deleted = accountInfo.get("deleted");

                            // A server avatar containing "error" or "missed", in any letter case,
                            // is replaced with the Facebook profile picture for this user.
                            String avatarLowerCase = avatar.toLowerCase(Locale.ENGLISH);
                            if (avatarLowerCase.contains("error") || avatarLowerCase.contains("missed")) {
                                avatar = "http://graph.facebook.com/" + user.getId() + "/picture";
                                accountInfo.put("avatar_url", avatar);
                            }
                            // The Facebook token is stored with the account so the User keeps it
                            // as its auth token.
                            accountInfo.put("authtoken", session.getAccessToken());
                            yUser = new User(accountInfo, User.LoginProvider.Facebook);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // userId, avatar, deleted and notBanned keep whatever was read
                            // before the failure, or stay empty.
                            yUser = new User(
                                    userId,
                                    user.getFirstName() + " " + user.getLastName(),
                                    "",
                                    "",
                                    user.getFirstName(),
                                    user.getLastName(),
                                    "",
                                    user.getId(),
                                    "",
                                    avatar,
                                    "",
                                    "",
                                    user.getBirthday(),
                                    user.getLink(),
                                    "",
                                    session.getAccessToken(),
                                    "true",
                                    "",
                                    "",
                                    User.LoginProvider.Facebook
                            );
                        }

                        // The string "1" marks a deleted account and "0" an inactive one. After
                        // the fallback these may be empty, and then neither branch matches and the
                        // user is saved.
                        if ("1".equals(deleted)) {
                            User.clearSharedPreference(activity.getApplicationContext());
                            // Toasts are posted to the UI thread because this callback does not
                            // run on it.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utilities.show(activity.getApplicationContext(), activity.getResources().getString(R.string.lUserDel));
                                }
                            });
                            activity.finish();
                        } else if ("0".equals(notBanned)) {
                            User.clearSharedPreference(activity.getApplicationContext());
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utilities.show(activity.getApplicationContext(), activity.getResources().getString(R.string.lUserBan));
                                }
                            });
                            activity.finish();
                        } else {
                            // Read into a final local so the UI-thread greeting below can use it.
                            final String argFirstName = yUser.getFirstname();
                            User.saveToSharedPreferences(yUser, activity.getApplicationContext());
                            setFollowingsListToPref(yUser.getId(), activity);
                            new StatisticsDBHelper(activity).sendInfoToServer(activity);

                            // True only for the callback owned by LoginActivity; other screens get
                            // a greeting and a UI refresh instead of being finished.
                            if (flagToFinish) {

                                // Unlike the password path, no "only_second_page" extra is sent,
                                // so the motivation screen starts on its first page.
                                if (!YgSettings.getInstance(activity).isUserSeeMotivation(yUser.getId())) {
                                    YgSettings.getInstance(activity).addUserWhichSeeMotivation(yUser.getId());

                                    Intent intent = new Intent(activity.getApplicationContext(), MotivationToFollowActivity_.class);
                                    activity.startActivity(intent);
                                }

                                activity.finish();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utilities.show(activity.getApplicationContext(), activity.getResources().getString(R.string.sConnectFb) + " " + argFirstName);
                                        ((AccountSetActivity_) activity).FbUiTuning();
                                    }
                                });
                            }
                        }
                    } else {
                        // No profile came back: the session is closed, which brings the form back,
                        // and the next tap on the button tries again.
                        isFirstCallback = true;
                        session.closeAndClearTokenInformation();
                    }
                }
            };
            // The callback waits on the server lookup, so the request runs and calls back on its
            // own thread, not the UI thread.
            final Request meRequest = Request.newMeRequest(session, request);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Request.executeBatchAndWait(meRequest);
                }
            }, "fbMe Thread").start();
        } else if ((activity instanceof LoginActivity) && session.isClosed()) {
            activity.findViewById(R.id.loginWait).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
        }
    }

}

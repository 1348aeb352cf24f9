/*
 * Stand-in for the Facebook Android SDK's Session (Facebook sign-in is a service that can't be
 * reached here). It signs in only the account that a test's or a run's own call to
 * setStandInAccount has set; with none set, opening fails (CLOSED_LOGIN_FAILED, and the callbacks
 * get an exception). Nothing leaves the process. Callbacks run from the main thread's queue, as
 * the SDK posts them.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session {

    /** Told of every state change of the sessions it was added to. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** What openForRead is asked for: here only its callback matters. */
    public static class OpenRequest {
        private StatusCallback mCallback;

        /**
         * The activity is ignored here; the SDK uses it to start its login screen.
         */
        public OpenRequest(Activity activity) {
        }

        /** The stand-in grants every permission, so they are not kept. */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    /** The signed-in account: its token, profile and friends. */
    static class Account {
        final String accessToken;
        final GraphUser user;
        final List<GraphUser> friends;

        Account(String accessToken, GraphUser user, List<GraphUser> friends) {
            this.accessToken = accessToken;
            this.user = user;
            this.friends = friends;
        }
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /** The account setStandInAccount set; null: every sign-in fails. */
    private static Account sStandInAccount;
    /** The token cache: the account of the last opened session, until it is cleared. */
    private static Account sCachedAccount;
    private static Session sActiveSession;

    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState = SessionState.CREATED;
    private Account mAccount;

    /**
     * Sets the account that signs in from now on: its access token, its profile and its friends
     * (the answer to the friends request; null means none). Call before the sign-in the app starts.
     */
    public static void setStandInAccount(String accessToken, GraphUser user, List<GraphUser> friends) {
        List<GraphUser> friendList = friends == null
                ? new ArrayList<GraphUser>() : new ArrayList<GraphUser>(friends);
        sStandInAccount = new Account(accessToken, user, friendList);
    }

    /** Forgets the stand-in account, the cached token and the active session. */
    public static void clearStandInAccount() {
        sStandInAccount = null;
        sCachedAccount = null;
        sActiveSession = null;
    }

    /**
     * The context is ignored here; the SDK's constructor uses it for a token cache in shared
     * preferences, while this one keeps the cached token in a static field that is lost when the
     * process ends.
     */
    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /**
     * Returns the active session when it is open; else, when a token is cached (an earlier sign-in
     * was not cleared), a new session opened with it, made active; else null.
     */
    public static Session openActiveSessionFromCache(Context context) {
        if (sActiveSession != null && sActiveSession.isOpened()) {
            return sActiveSession;
        }
        if (sCachedAccount == null) {
            return null;
        }
        Session session = new Session(context);
        session.mAccount = sCachedAccount;
        session.mState = SessionState.OPENED;
        setActiveSession(session);
        return session;
    }

    /**
     * Starts signing in. The request's callback is added to this session's callbacks; from the
     * main thread's queue they are told OPENING, then OPENED with the stand-in account or
     * CLOSED_LOGIN_FAILED with an exception when none is set.
     */
    public void openForRead(OpenRequest request) {
        // No login activity or web dialog is started here, unlike the SDK's openForRead; whether
        // it opens depends only on setStandInAccount.
        if (mState != SessionState.CREATED) {
            throw new IllegalStateException("openForRead needs a new session, this one is " + mState);
        }
        if (request != null && request.mCallback != null && !mCallbacks.contains(request.mCallback)) {
            mCallbacks.add(request.mCallback);
        }
        mState = SessionState.OPENING;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                tellCallbacks(null);
                if (mState != SessionState.OPENING) {
                    return;
                }
                Account account = sStandInAccount;
                if (account != null) {
                    mAccount = account;
                    sCachedAccount = account;
                    mState = SessionState.OPENED;
                    tellCallbacks(null);
                } else {
                    mState = SessionState.CLOSED_LOGIN_FAILED;
                    tellCallbacks(new Exception(
                            "Facebook sign-in stand-in: no account was set, so the login failed"));
                }
            }
        });
    }

    /** The stand-in starts no login screen, so it has no result to take: always false. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public boolean isClosed() {
        return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
    }

    /** The signed-in account's token while open, else null. */
    public String getAccessToken() {
        return isOpened() ? mAccount.accessToken : null;
    }

    /** Closes this session and clears the cached token; the callbacks are told CLOSED. */
    public void closeAndClearTokenInformation() {
        sCachedAccount = null;
        if (isClosed()) {
            return;
        }
        mState = SessionState.CLOSED;
        mAccount = null;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                tellCallbacks(null);
            }
        });
    }

    /** The signed-in profile while open, else null (for Request). */
    GraphUser signedInUser() {
        return isOpened() ? mAccount.user : null;
    }

    /** The signed-in account's friends while open, else null (for Request). */
    List<GraphUser> signedInFriends() {
        return isOpened() ? new ArrayList<GraphUser>(mAccount.friends) : null;
    }

    private void tellCallbacks(Exception exception) {
        SessionState state = mState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            callback.call(this, state, exception);
        }
    }
}

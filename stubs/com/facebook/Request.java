/*
 * Stand-in for the Facebook Android SDK's Request (Graph API calls, a service that can't be
 * reached here). It answers from the session's stand-in account (see
 * Session.setStandInAccount): "me" is the signed-in profile, "my friends" the friends set with it.
 * With no open session the answer is null. Callbacks run from the main thread's queue, or, with
 * executeBatchAndWait, on the calling thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final Session mSession;
    private final GraphUserCallback mUserCallback;
    private final GraphUserListCallback mListCallback;

    private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback listCallback) {
        mSession = session;
        mUserCallback = userCallback;
        mListCallback = listCallback;
    }

    /** Asks for the signed-in profile. */
    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    /** Asks for the signed-in account's friends. */
    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    /** Runs the requests on the calling thread, which their callbacks run on before it returns. */
    public static void executeBatchAndWait(Request... requests) {
        for (Request request : requests) {
            request.execute();
        }
    }

    /**
     * Returns nothing here and answers on the main thread's queue; the SDK's executeAsync returns
     * a RequestAsyncTask and makes the Graph API call on a background thread.
     */
    public void executeAsync() {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        boolean open = mSession != null && mSession.isOpened();
        Response response = new Response();
        if (mUserCallback != null) {
            mUserCallback.onCompleted(open ? mSession.signedInUser() : null, response);
        }
        if (mListCallback != null) {
            mListCallback.onCompleted(open ? mSession.signedInFriends() : null, response);
        }
    }
}

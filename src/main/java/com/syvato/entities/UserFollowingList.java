/*
 * Keeps the set of followed user ids as one comma-joined string in the private "list_of_following"
 * preferences and tells listeners through EventBus when it changes. changeFollowing reads the set,
 * adds or removes one id, and writes it back through setListOfFollowing, which posts a
 * FollowingChangeEvent on the main thread. One shared instance is created lazily by getInstance.
 */
package com.syvato.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.syvato.EventBus;

import java.util.Arrays;
import java.util.HashSet;

public class UserFollowingList {
    private static UserFollowingList instance;
    public static UserFollowingList getInstance(){
        if (instance == null) {
            instance = new UserFollowingList();
        }

        return instance;
    }

    /**
     * Empty marker type; subscribers learn only that the list changed and must call
     * getFollowingIds to see the new content.
     */
    public class FollowingChangeEvent {}

    private static final String FOLLOWING_PREFERENCES = "list_of_following";

    /**
     * Each id is followed by a comma, e.g. {"12","7"} becomes "12,7," in the set's iteration
     * order, and an empty set stores "". The whole stored list is replaced, not merged.
     */
    public void setListOfFollowing(HashSet<String> ids, Context context) {
        SharedPreferences sPref = context.getSharedPreferences(FOLLOWING_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        String stringToSaveInPref = "";
        for(String item : ids) {
            stringToSaveInPref += item + ",";
        }

        ed.putString("listOfFollowing", stringToSaveInPref);

        ed.apply();

        //raise event to change in following
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posting through a main-looper Handler delivers the event on the UI thread even when this
        // is called from a worker thread, and only after this method has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(new FollowingChangeEvent());
            }
        });
    }

    /**
     * Adding an id that is already present or removing one that is absent changes nothing, but the
     * list is still rewritten and the event still posted. Returns the updated set.
     */
    public HashSet<String> changeFollowing(Context context, String id, boolean isFollow) {
        HashSet<String> listOfFollowingIds = getFollowingIds(context);
        if (isFollow) {
            listOfFollowingIds.add(id);
        } else {
            listOfFollowingIds.remove(id);
        }

        setListOfFollowing(listOfFollowingIds, context);

        return listOfFollowingIds;
    }

    /**
     * Unlike setListOfFollowing, this posts no FollowingChangeEvent.
     */
    public void clearListOfFollowing(Context context) {
        SharedPreferences sPref = context.getSharedPreferences(FOLLOWING_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.clear();
        ed.apply();
    }

    public HashSet<String> getFollowingIds(Context context) {
        SharedPreferences sPref = context.getSharedPreferences(FOLLOWING_PREFERENCES, Context.MODE_PRIVATE);
        // split drops trailing empty strings, so "12,7," reads back as {"12","7"}; nothing stored
        // splits into one empty string, which is no id. A new set is returned on each call.
        String[] arrayOfFollowingIds = sPref.getString("listOfFollowing", "").split(",");
        HashSet<String> ids = new HashSet<>(Arrays.asList(arrayOfFollowingIds));
        ids.remove("");
        return ids;
    }
}

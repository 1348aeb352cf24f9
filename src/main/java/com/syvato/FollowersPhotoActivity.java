/*
 * Reuses the whole PhotoListActivity feed and changes only its source. After the parent's onCreate
 * and onResume it points mUrlWithPhoto at the signed-in member's following feed, and it moves the
 * menu highlight from the feed entry to the friends' stream entry.
 */
package com.syvato;

import android.os.Bundle;
import android.view.View;

import com.syvato.entities.User;

/**
 * The friends' stream: the feed of PhotoListActivity with the photos of the members the current
 * user follows.
 */
public class FollowersPhotoActivity extends PhotoListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first load started in super.onCreate reads mUrlWithPhoto in a UI-thread runnable,
        // which runs after this method returns, so it already gets this URL.
        mUrlWithPhoto = getFollowingPhotosUrl();

        // super.onCreate marked the feed's entry; this screen has its own.
        View feedEntry = mMenu.findViewById(R.id.mPhotosBtn);
        feedEntry.setSelected(false);
        // Clearing the background undoes the white-gray colour that setPressedButtonInMenu gave
        // the feed entry.
        feedEntry.setBackground(null);
        setPressedButtonInMenu(R.id.mFriendStreamBtn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // super.onResume sets the feed's URL again.
        mUrlWithPhoto = getFollowingPhotosUrl();
    }

    private String getFollowingPhotosUrl() {
        // The member id is read on every call, so a different sign-in is picked up on resume.
        return "https://www.photoshare.example/api/v2/photos/following/member_id/" +
                User.getFromSharedPreferences(getApplicationContext()).getId();
    }
}

/*
 * Shows the user's Facebook friends who are on the service and lets them be followed one by one or
 * all at once, or invited through a Facebook message dialog. AndroidAnnotations generates the
 * MotivationFollowFriendFragment_ subclass, which injects the annotated views and then calls the
 * @AfterViews methods. The friend list arrives through an asynchronous FbHelper callback that
 * fills the adapter. Following all friends marks each one locally first and then sends a single
 * mass-follow request.
 */
package com.syvato;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.widget.FacebookDialog;
import com.loopj.android.http.RequestParams;
import com.syvato.adapters.UserListAdapter;
import com.syvato.entities.User;
import com.syvato.entities.UserFollowingList;
import com.syvato.utilities.FbHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class MotivationFollowFriendFragment extends Fragment {
    @ViewById(R.id.fmFbFriendsList)
    ListView mFbListView;

    @ViewById(R.id.mInviteFbFriends)
    View inviteFbButton;

    private FacebookDialog.MessageDialogBuilder mFbBuilder;

    private UserListAdapter mFbAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_motivation_follow_friends, container, false);
    }

    @AfterViews
    void initFbListWithUsers() {
        // Follow and unfollow icons are set before the adapter reaches the list, so the first rows
        // drawn already use them.
        mFbAdapter = new UserListAdapter(getActivity(), R.layout.item_follow_motivation);
        mFbAdapter.setFollowImgRes(R.drawable.pf_follow, R.drawable.pf_unfollow);

        mFbListView.setAdapter(mFbAdapter);

        // The list starts empty and is filled when the friend request finishes; friends added
        // later appear as the adapter notifies the list.
        FbHelper.makeRequestForFbFriends(getActivity(), new FbHelper.FbFriendsCallback() {
            @Override
            public void onCompleted(List<User> usersFromFb) {
                mFbAdapter.addAll(usersFromFb);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter registered itself on the bus when the view was built.
        EventBus.getInstance().unregister(mFbAdapter);
    }

    @AfterViews
    void initInviteFbButton() {
        mFbBuilder = new FacebookDialog.MessageDialogBuilder(getActivity())
                .setLink("https://www.photo-social.example/")
                .setName(getResources().getString(R.string.fmInviteFbTitle))
                .setPicture("https://cdn.photo-social.example/static/images/homepage/logo.png")
                .setDescription(getResources().getString(R.string.fmInviteFbDescription));

        // The invite button is shown only when the SDK reports that the message dialog can be
        // presented, so the click handler below is reached only in that case.
        if (mFbBuilder.canPresent()) {
            inviteFbButton.setVisibility(View.VISIBLE);
        } else {
            inviteFbButton.setVisibility(View.GONE);
        }
    }

    @Click(R.id.mInviteFbFriends)
    void inviteFbFriends() {
        FacebookDialog dialog = mFbBuilder.build();
        dialog.present();
    }

    @Click(R.id.btnFollowAllFb)
    void followAllFbFriends() {
        // Nothing is sent while the friend list is still empty.
        if (mFbAdapter.getCount() > 0) {
            List<String> fbUsersIds = new ArrayList<>();
            // Friends already followed are skipped, so the request holds only new ids and the
            // local state is not changed twice.
            HashSet<String> alreadyFollowedUsers = UserFollowingList.getInstance().getFollowingIds(getActivity());
            for (int i = 0; i < mFbAdapter.getCount(); i++){
                String itemId = mFbAdapter.getItem(i).getId();
                if (!alreadyFollowedUsers.contains(itemId)) {
                    fbUsersIds.add(itemId);
                    UserFollowingList.getInstance().changeFollowing(getActivity(), mFbAdapter.getItem(i).getId(), true);
                    Log.i("UsersIds", itemId);
                }
            }
            // Redraws rows so the changed follow state shows at once, before the server has
            // answered.
            mFbAdapter.notifyDataSetChanged();

            RequestParams params = new RequestParams();
            // The current member id comes from the user stored at login, so this assumes a stored
            // user.
            params.add("member_id", User.getFromSharedPreferences(getActivity()).getId());
            params.put("following_ids", fbUsersIds.toArray());
            YgHttpClient.post("https://api.photo-social.example/api/v2/members/mass_follow/", params);
        }
    }
}

/*
 * Shows featured accounts fetched from the server and lets the user follow them one by one or all
 * at once. AndroidAnnotations generates MotivationFollowRecommendedFragment_, which injects the
 * list view and then calls the @AfterViews method. That method hands the adapter and the list to a
 * GetUsersTask that loads the users in the background. Following all of them marks each locally,
 * refreshes the rows and sends one mass-follow request for the ids not yet followed.
 */
package com.syvato;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.syvato.adapters.UserListAdapter;
import com.syvato.entities.User;
import com.syvato.entities.UserFollowingList;
import com.syvato.utilities.GetUsersTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class MotivationFollowRecommendedFragment extends Fragment {
    private UserListAdapter mRmAdapter;

    @ViewById(R.id.fmRecommendedFriendsList)
    ListView mRmListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_motivation_follow_recommended, container, false);
    }

    @AfterViews
    void initRecommendedListWithUsers() {
        // The adapter is created here, after the views are injected, so the click handler below
        // assumes the view has been built.
        mRmAdapter = new UserListAdapter(getActivity(), R.layout.item_follow_motivation);
        mRmAdapter.setFollowImgRes(R.drawable.pf_follow, R.drawable.pf_unfollow);

        mRmListView.setAdapter(mRmAdapter);

        // The task receives both the adapter and the list view, and fills the adapter from the
        // featured-accounts address.
        new GetUsersTask(
                getActivity(),
                "https://api.photo-social.example/api/v2/members/featured_accounts/",
                mRmAdapter,
                mRmListView,
                0).execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter registered itself on the bus when the view was built.
        EventBus.getInstance().unregister(mRmAdapter);
    }

    @Click(R.id.btnFollowAllRecommended)
    void followAllRecommended() {
        // Tapping before any users have loaded does nothing.
        if (mRmAdapter.getCount() > 0) {
            List<String> rmUsersIds = new ArrayList<>();
            // Read once before the loop, so ids followed inside the loop are not looked up again.
            HashSet<String> alreadyFollowedUsers = UserFollowingList.getInstance().getFollowingIds(getActivity());
            for (int i = 0; i < mRmAdapter.getCount(); i++){
                String itemId = mRmAdapter.getItem(i).getId();
                if (!alreadyFollowedUsers.contains(itemId)) {
                    rmUsersIds.add(itemId);
                    UserFollowingList.getInstance().changeFollowing(getActivity(), mRmAdapter.getItem(i).getId(), true);
                    Log.i("rmUsersIds", itemId);
                }
            }
            // Redraws the rows so the new follow state shows before the request is sent.
            mRmAdapter.notifyDataSetChanged();

            RequestParams params = new RequestParams();
            // The member id is taken from the user stored at login.
            params.add("member_id", User.getFromSharedPreferences(getActivity()).getId());
            params.put("following_ids", rmUsersIds.toArray());
            YgHttpClient.post("https://api.photo-social.example/api/v2/members/mass_follow/", params);
        }
    }
}

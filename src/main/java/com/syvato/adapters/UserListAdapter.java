/*
 * Lists users with an avatar, a name and a follow toggle. It keeps a local set of followed ids
 * from UserFollowingList to choose each row's follow icon. Tapping the toggle updates that set at
 * once and posts follow or unfollow to the server, and taps on the avatar or name open the
 * profile. The adapter registers itself on the event bus in its constructor. Both its own
 * notifyDataSetChanged and following-change events reload the id set before redrawing.
 */
package com.syvato.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.syvato.EventBus;
import com.syvato.PhotoListActivity;
import com.syvato.ProfileActivity;
import com.syvato.R;
import com.syvato.YgHttpClient;
import com.syvato.entities.User;
import com.syvato.entities.UserFollowingList;

import java.util.HashSet;

public class UserListAdapter extends ArrayAdapter<User> {

    /**
     * Layout inflated for every row, supplied by the caller, so one adapter can serve several list
     * layouts.
     */
    private final int mResId;
    private final String mUserId;
    /**
     * Login state and user id are read once, at construction; a later login change is not seen by
     * an existing adapter.
     */
    private final boolean mIsLogin;

    /**
     * Icons for followed and not-followed users. setFollowImgRes replaces them, and the change
     * takes effect on the next bind.
     */
    private int mFollowImgRes = R.drawable.pf_user_follow;
    private int mUnfollowImgRes = R.drawable.pf_user_unfollow;
    /**
     * Ids of members the current user follows. Both reloadFollowingIds and changeFollowStatus
     * replace it.
     */
    private HashSet<String> mFollowingIds;

    public UserListAdapter(Context context, int resId) {
        super(context, resId);

        mResId = resId;
        mFollowingIds = UserFollowingList.getInstance().getFollowingIds(context);
        mIsLogin = User.isLogin(context);
        mUserId = User.getFromSharedPreferences(context).getId();

        EventBus.getInstance().register(this);
    }

    public void setFollowImgRes(int followImgRes, int unfollowImgRes) {
        mFollowImgRes = followImgRes;
        mUnfollowImgRes = unfollowImgRes;
    }

    static class ViewHolder {
        RelativeLayout avatarFrame;
        ImageView avatarImg;
        TextView userName;
        ImageView followImg;
    }

    private ViewHolder mHolder;

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final User item = getItem(position);

        if (convertView == null) {
            // Turns off the parent's vertical scroll bar each time a fresh row is inflated.
            parent.setVerticalScrollBarEnabled(false);

            convertView = LayoutInflater.from(getContext()).inflate(mResId, parent, false);
            mHolder = new ViewHolder();

            mHolder.avatarImg = (ImageView) convertView.findViewById(R.id.pAvatar);
            mHolder.userName = (TextView) convertView.findViewById(R.id.pfFollowName);
            mHolder.followImg = (ImageView) convertView.findViewById(R.id.pfFollowChange);
            mHolder.avatarFrame = (RelativeLayout) convertView.findViewById(R.id.pAvatarFrame);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        mHolder.userName.setText(item.getFirstname() + " " + item.getLastname());

        final String avatarUrl = item.getAvatar_url().toLowerCase();
        if (!avatarUrl.contains("error") && !avatarUrl.contains("missed")) {
            Picasso.with(getContext()).load(item.getAvatar_url()).error(R.drawable.empty_avatar).into(mHolder.avatarImg);
        } else {
            // A load still pending for this recycled row's earlier item must not land here.
            Picasso.with(getContext()).cancelRequest(mHolder.avatarImg);
            mHolder.avatarImg.setImageResource(R.drawable.empty_avatar);
        }

        mHolder.avatarFrame.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                openUserProfile(item.getId());
            }
        });

        mHolder.userName.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                openUserProfile(item.getId());
            }
        });

        // There are three cases. A logged-out user gets the disabled icon with no handler. A
        // logged-in user's own row hides the toggle. Any other row gets a clickable toggle showing
        // mFollowImgRes when the id is in mFollowingIds, and mUnfollowImgRes otherwise.
        if (mIsLogin) {
            if (!item.getId().equals(mUserId)) {
                mHolder.followImg.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        changeFollowStatus(item);
                    }
                });

                if (mFollowingIds.contains(item.getId())) {
                    mHolder.followImg.setImageResource(mFollowImgRes);
                } else {
                    mHolder.followImg.setImageResource(mUnfollowImgRes);
                }
                mHolder.followImg.setVisibility(View.VISIBLE);
            } else {
                // clearAnimation stops any animation still running on this recycled view before it
                // is hidden.
                mHolder.followImg.clearAnimation();
                mHolder.followImg.setVisibility(View.GONE);
                mHolder.followImg.setOnClickListener(null);
            }
        } else {
            mHolder.followImg.setImageResource(R.drawable.add_friend_disable);
            mHolder.followImg.setOnClickListener(null);
        }

        return convertView;
    }

    private void reloadFollowingIds() {
        mFollowingIds = UserFollowingList.getInstance().getFollowingIds(getContext());
    }

    private void changeFollowStatus(final User item) {
        // The direction comes from the local set: followed users get unfollow and others get
        // follow. The set is replaced with the one changeFollowing returns before the request is
        // sent, so the icon flips on the next redraw whatever the request's result.
        final boolean isFollow = mFollowingIds.contains(item.getId());
        final String url;

        if (isFollow) {
            url = "https://api.photoshare.example/api/v2/members/unfollow/";
        } else {
            url = "https://api.photoshare.example/api/v2/members/follow/";
        }

        mFollowingIds = UserFollowingList.getInstance().changeFollowing(getContext(), item.getId(), !isFollow);

        RequestParams rp = new RequestParams();
        rp.put("member_id", User.getFromSharedPreferences(getContext()).getId());
        rp.put("following_id", item.getId());
        YgHttpClient.post(url, rp);

    }

    private void openUserProfile(final String id) {
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        intent.putExtra("membersId", id);
        intent.putExtra("isFromMenuClick", "false");
        // NO_HISTORY keeps the profile screen off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        PhotoListActivity.scrollToTheTop(false);

        getContext().startActivity(intent);

    }

    /**
     * Every redraw first reloads the followed ids, so the icons match UserFollowingList even if it
     * changed elsewhere.
     */
    @Override
    public void notifyDataSetChanged() {
        reloadFollowingIds();
        super.notifyDataSetChanged();
    }

    /**
     * Обновление листа фоловеров по собыитю
     */
    @Subscribe
    public void userListChanged(UserFollowingList.FollowingChangeEvent event) {
        notifyDataSetChanged();
    }
}

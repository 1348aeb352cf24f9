/*
 * Binds each Comment to a comment_item row, reusing recycled rows through a ViewHolder kept in the
 * row's tag. getView fills in the row's text and like state and sets up three click targets. The
 * row opens ProfileActivity for the author, the reply area prefills the EditText given to the
 * constructor, and the like area calls changeLikeStatus. changeLikeStatus flips the like state and
 * count locally, redraws, then posts the change with YgHttpClient.
 */
package com.syvato.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvato.ProfileActivity;
import com.syvato.R;
import com.syvato.YgHttpClient;
import com.syvato.entities.Comment;
import com.syvato.entities.User;

import java.util.Locale;

public class CommentsListAdapter extends ArrayAdapter<Comment> {
    /**
     * Set once in the constructor, so later rows are always compared against the id stored at that
     * moment.
     */
    private final String currentUserId;
    private final EditText mNewCommentView;
    /**
     * Reassigned on each getView call and only refers to the row being bound during that call.
     */
    private ViewHolder mHolder;

    public CommentsListAdapter(Context context, EditText newCommentView) {
        super(context, R.layout.comment_item);
        mNewCommentView = newCommentView;
        currentUserId = User.getFromSharedPreferences(getContext()).getId();
    }

    /**
     * Linear scan; returns true at the first comment whose mMember_id equals the current user's
     * id, and false for an empty list.
     */
    public boolean isUserCommented() {
        for (int i = 0; i < this.getCount(); i++) {
            if (this.getItem(i).mMember_id.equals(currentUserId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Comment item = getItem(position);

        // No recycled row is available, so the layout is inflated and its children looked up once;
        // recycled rows get the same holder back from their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.comment_item, parent, false);
            mHolder = new ViewHolder();
            mHolder.avatarImg = (ImageView) convertView.findViewById(R.id.cAvatar);
            mHolder.name = (TextView) convertView.findViewById(R.id.cUsername);
            mHolder.text = (TextView) convertView.findViewById(R.id.cMessage);
            mHolder.time = (TextView) convertView.findViewById(R.id.cTime);
            mHolder.likeImg = (ImageView) convertView.findViewById(R.id.cLikeImg);
            mHolder.likeCount = (TextView) convertView.findViewById(R.id.cLikesCount);
            mHolder.likeLayout = convertView.findViewById(R.id.cLikeLayout);
            mHolder.replyLayout = convertView.findViewById(R.id.cReplyLayout);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        mHolder.name.setText(item.mFirstname + " " + item.mLastname);

        // Lowercased with a fixed locale so the substring checks act alike on any device language;
        // URLs containing error or missed in any case get the placeholder.
        String avatarUrl = item.mAvatar_url.toLowerCase(Locale.ENGLISH);
        if (avatarUrl.contains("error") || avatarUrl.contains("missed")) {
            // A load still pending for this recycled row's earlier item must not land here.
            Picasso.with(getContext()).cancelRequest(mHolder.avatarImg);
            mHolder.avatarImg.setImageResource(R.drawable.empty_avatar);
        } else {
            Picasso.with(getContext()).load(item.mAvatar_url).error(R.drawable.empty_avatar).into(mHolder.avatarImg);
        }

        mHolder.time.setText(item.mTime);
        mHolder.text.setText(item.mMessage);
        // Listeners are replaced on every bind so a recycled row never keeps a closure over its
        // previous comment. NEW_TASK lets startActivity work from a non-Activity context.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getContext(), ProfileActivity.class);
                it.putExtra("membersId", item.mMember_id);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(it);
            }
        });

        mHolder.replyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the whole draft with the author's name and a comma, then moves the
                // cursor to the end.
                mNewCommentView.setText(item.mFirstname + " " + item.mLastname + ", ");
                mNewCommentView.setSelection(mNewCommentView.getText().length());
            }
        });

        // The pressed look needs both mLikedByMe and a login; logged-out users always see the
        // plain style.
        if (item.mLikedByMe && User.isLogin(getContext())) {
            mHolder.likeImg.setImageResource(R.drawable.photo_like_prs);
            mHolder.likeCount.setTextColor(getContext().getResources().getColor(R.color.blue));
        } else {
            mHolder.likeImg.setImageResource(R.drawable.photo_like);
            mHolder.likeCount.setTextColor(getContext().getResources().getColor(android.R.color.black));
        }

        if (User.isLogin(getContext())) {
            mHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLikeStatus(item);
                }
            });
        } else {
            // Recycled rows may still carry a like handler from an earlier logged-in bind.
            mHolder.likeLayout.setOnClickListener(null);
        }

        // INVISIBLE keeps the count's space in the layout when there are no likes.
        if (item.mLikesCount > 0) {
            mHolder.likeCount.setText(String.valueOf(item.mLikesCount));
            mHolder.likeCount.setVisibility(View.VISIBLE);
        } else {
            mHolder.likeCount.setVisibility(View.INVISIBLE);
        }

        // Reply is hidden on the user's own comments and when logged out.
        if (item.mMember_id.equals(currentUserId) || !User.isLogin(getContext())) {
            mHolder.replyLayout.setVisibility(View.GONE);
        } else {
            mHolder.replyLayout.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Synchronized on the adapter, and the model changes before the redraw, so the list shows the
     * new state before the request goes out. Example: 3 likes, not liked, becomes 4 and liked, and
     * the like endpoint gets the comment id and the user id.
     */
    private synchronized void changeLikeStatus(Comment item) {
        String url;
        if (item.mLikedByMe) {
            url = "https://www.photoapp.example/api/v2/likes/unlike_comment/";
            item.mLikesCount--;
            item.mLikedByMe = false;
        } else {
            url = "https://www.photoapp.example/api/v2/likes/like_comment/";
            item.mLikesCount++;
            item.mLikedByMe = true;
        }

        notifyDataSetChanged();
        YgHttpClient.post(url + item.mId +
                "/member_id/" + User.getFromSharedPreferences(getContext()).getId());
    }

    static class ViewHolder {
        ImageView avatarImg;
        TextView name;
        TextView text;
        TextView time;
        TextView likeCount;
        ImageView likeImg;
        View replyLayout;
        View likeLayout;
    }
}

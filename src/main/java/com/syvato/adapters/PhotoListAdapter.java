/*
 * Binds each Photo in the list to a recycled photo_item row. It loads the detail image and avatar
 * through Picasso, fills in the name, views, date and description, and tints the like and comment
 * controls by the item's flags and login state. It also wires click handlers that open the
 * full-screen viewer, the comments screen, a share chooser or a profile. Each bind queues a
 * background warm-up of the next detail images. A like is applied to the Photo in memory first,
 * redrawn with notifyDataSetChanged, and only then posted to the server. Every navigation path
 * calls PhotoListActivity.scrollToTheTop(false) before starting its activity.
 */
package com.syvato.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvato.CommentsListActivity_;
import com.syvato.PhotoFullActivity;
import com.syvato.PhotoListActivity;
import com.syvato.ProfileActivity;
import com.syvato.R;
import com.syvato.YgHttpClient;
import com.syvato.entities.Photo;
import com.syvato.entities.User;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoListAdapter extends ArrayAdapter<Photo> {

    /**
     * Host activity, kept separately so the comments screen can be started for a result that is
     * delivered back to it.
     */
    private final Activity mActivity;
    /**
     * Cached pool that runs the preload tasks submitted from getView; its threads are created on
     * demand.
     */
    private final ExecutorService mPreloadThreadPool = Executors.newCachedThreadPool();

    public PhotoListAdapter(Activity photoListActivity) {
        super(photoListActivity, R.layout.photo_item);
        mActivity = photoListActivity;
    }

    /**
     * Holds the child views of one inflated row, so a recycled row skips findViewById. It is
     * stored in the row's tag.
     */
    static class ViewHolder {
        ImageView img;
        ImageView avatar;
        TextView userName;
        TextView description;
        View lineUnderDescription;
        TextView time;
        TextView views;
        View item;
        ImageView share;
        ProgressBar progressBar;
        ImageView likeImg;
        TextView likeCount;
        TextView likeText;
        View likeLayout;
        ImageView commentImg;
        TextView commentCount;
        View commentLayout;

    }

    /**
     * Holder of the row most recently bound. getView reassigns it on every call, so it only has
     * meaning within a single getView.
     */
    private ViewHolder viewHolder;

    @Override
    @SuppressLint("DefaultLocale")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Photo item = getItem(position);

        // A null convertView means a fresh row, which is inflated and gets a new holder; otherwise
        // the holder stored in the tag is reused. Every field below is set on both paths because a
        // recycled row still carries the previous item's state.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.photo_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.img = (ImageView) convertView.findViewById(R.id.pImage);
            viewHolder.avatar = (ImageView) convertView
                    .findViewById(R.id.pAvatar);
            viewHolder.userName = (TextView) convertView
                    .findViewById(R.id.pUserName);
            viewHolder.description = (TextView) convertView
                    .findViewById(R.id.pDiscription);
            viewHolder.lineUnderDescription = convertView
                    .findViewById(R.id.pLineUnderDiscription);
            viewHolder.time = (TextView) convertView.findViewById(R.id.pTime);
            viewHolder.views = (TextView) convertView.findViewById(R.id.pViews);
            viewHolder.item = convertView.findViewById(R.id.pItem);
            viewHolder.share = (ImageView) convertView.findViewById(R.id.pShare);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.pProgressBar);
            viewHolder.likeImg = (ImageView) convertView.findViewById(R.id.pLikeImg);
            viewHolder.likeCount = (TextView) convertView.findViewById(R.id.pLikesCount);
            viewHolder.likeText = (TextView) convertView.findViewById(R.id.pLikeText);
            viewHolder.likeLayout = convertView.findViewById(R.id.pLikeLayout);
            viewHolder.commentImg = (ImageView) convertView.findViewById(R.id.pComment);
            viewHolder.commentCount = (TextView) convertView.findViewById(R.id.pCommentsCount);
            viewHolder.commentLayout = convertView.findViewById(R.id.pCommentLayout);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Load Detail Photo
        Picasso.with(getContext()).load(item.getDetailUrl())
                .placeholder(R.drawable.img_placeholder)
                .priority(Picasso.Priority.HIGH).into(viewHolder.img);

        //Load Avatar
        final String avatarUrl = item.getAvatarUrl().toLowerCase();
        // Avatar URLs containing "error" or "missed" are treated as having no avatar and get the
        // placeholder drawable without a network request. The check is case-insensitive because it
        // runs on the lowercased copy.
        if (!avatarUrl.contains("error") && !avatarUrl.contains("missed")) {
            Picasso.with(getContext()).load(item.getAvatarUrl())
                    .error(R.drawable.empty_avatar).into(viewHolder.avatar);
        } else {
            // A load still pending for this recycled row's earlier item must not land here.
            Picasso.with(getContext()).cancelRequest(viewHolder.avatar);
            viewHolder.avatar.setImageResource(R.drawable.empty_avatar);
        }

        // Preload extra photos
        mPreloadThreadPool.submit(new Runnable() {

            @Override
            public void run() {

                // The window is position through position+3, clipped to the last index; for
                // example, position 8 of 10 items gives 8..9. With an empty list, finish becomes
                // -1 and the loop does nothing. The row's own photo is included, so it is
                // requested again at low priority after the high-priority load above.
                int start = position;
                int finish = position + 3;

                if (start < 0) {
                    start = 0;
                }

                if (finish >= getCount()) {
                    finish = getCount() - 1;
                }

                // fetch() only warms Picasso's cache; nothing is displayed.
                for (int i = start; i <= finish; i++) {
                    Photo img = getItem(i);

                    Picasso.with(getContext()).load(img.getDetailUrl())
                            .priority(Picasso.Priority.LOW).fetch();

                }
            }
        });

        viewHolder.userName.setText(item.getFirstname() + " "
                + item.getLastname());
        viewHolder.views.setText(item.getViews());

        viewHolder.time.setText(item.getPostdate());

        // An empty description hides both the text and the divider line, so no blank gap is left.
        // The description is expected to be non-null here.
        if (!item.getDescription().equals("")) {
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.lineUnderDescription.setVisibility(View.VISIBLE);
            viewHolder.description.setText(item.getDescription());
        } else {
            viewHolder.description.setVisibility(View.GONE);
            viewHolder.lineUnderDescription.setVisibility(View.GONE);
        }

        // Passes the whole current list to PhotoFullActivity as numbered extras: "photo_count",
        // "photo_position", then, for each index i, the full-size URL under key "i" and the id
        // under key "i" + "id". For example, three photos give the keys "0", "0id", "1", "1id",
        // "2", "2id".
        OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PhotoFullActivity.class);

                intent.putExtra("photo_count", getCount());
                intent.putExtra("photo_position", position);

                // Photo
                for (int i = 0; i < getCount(); i++) {

                    intent.putExtra(String.valueOf(i), getItem(i)
                            .getFullsizeUrl());

                    intent.putExtra(String.valueOf(i) + "id", getItem(i)
                            .getId());
                }

                intent.putExtra("need_statistics", true);

                PhotoListActivity.scrollToTheTop(false);

                getContext().startActivity(intent);

            }
        };
        viewHolder.img.setOnClickListener(clickListener);


        // The highlighted state needs both the per-item flag and a logged-in user, so a logged-out
        // user always sees the plain icons.
        if (item.mLikedByMe && User.isLogin(getContext())) {
            viewHolder.likeImg.setImageResource(R.drawable.photo_like_prs);
            viewHolder.likeCount.setTextColor(getContext().getResources().getColor(R.color.blue));
            viewHolder.likeText.setTextColor(getContext().getResources().getColor(R.color.blue));
        } else {
            viewHolder.likeImg.setImageResource(R.drawable.photo_like);
            viewHolder.likeCount.setTextColor(getContext().getResources().getColor(android.R.color.black));
            viewHolder.likeText.setTextColor(getContext().getResources().getColor(android.R.color.black));
        }

        if (item.mCommentByMe && User.isLogin(getContext())) {
            viewHolder.commentImg.setImageResource(R.drawable.photo_comments_prs);
            viewHolder.commentCount.setTextColor(getContext().getResources().getColor(R.color.blue));
        } else {
            viewHolder.commentImg.setImageResource(R.drawable.photo_comments);
            viewHolder.commentCount.setTextColor(getContext().getResources().getColor(android.R.color.black));
        }

        // Only logged-in users get a like handler. Setting null otherwise removes a listener left
        // over from an earlier bind of this recycled row.
        if (User.isLogin(getContext())) {

            viewHolder.likeLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    changelikeStatus(item);
                }
            });
        } else {
            viewHolder.likeLayout.setOnClickListener(null);
        }

        viewHolder.commentLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openCommentsList(item);
            }
        });

        // With zero likes the number is hidden but keeps its space (INVISIBLE, not GONE), and the
        // label is set from the string resource.
        if (item.mLikesCount > 0) {
            viewHolder.likeCount.setText(String.valueOf(item.mLikesCount));
            viewHolder.likeCount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.likeCount.setVisibility(View.INVISIBLE);
            viewHolder.likeText.setText(R.string.pLike);
        }

        if (item.mCommentsCount > 0) {
            viewHolder.commentCount.setText(String.valueOf(item.mCommentsCount));
            viewHolder.commentCount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.commentCount.setVisibility(View.INVISIBLE);
            viewHolder.commentCount.setText(R.string.pLike);
        }

        // The shared text is either the short URL alone, or the description followed by a space
        // and the short URL.
        viewHolder.share.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                if (item.getDescription().isEmpty()) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, item.getShortUrl());
                } else {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, item.getDescription() + " "
                            + item.getShortUrl());
                }
                PhotoListActivity.scrollToTheTop(false);
                getContext().startActivity(Intent.createChooser(sendIntent,
                        getContext().getString(R.string.app_name)));
            }
        });

        viewHolder.avatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openUserProfile(item.getMembersId());
            }
        });

        viewHolder.userName.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openUserProfile(item.getMembersId());
            }
        });

        return convertView;
    }

    /**
     * Starts the comments screen through the host activity with request code 2523, so the result
     * goes to that activity's onActivityResult, not to this adapter.
     */
    protected void openCommentsList(Photo item) {
        Intent intent = new Intent(this.getContext(),
                CommentsListActivity_.class);
        intent.putExtra("photo_id", item.getId());

        PhotoListActivity.scrollToTheTop(false);

        mActivity.startActivityForResult(intent, 2523);
    }

    /**
     * Opens the given member's profile. The "isFromMenuClick" extra is passed as the string
     * "false", not as a boolean.
     */
    private void openUserProfile(final String id) {
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        intent.putExtra("membersId", id);
        intent.putExtra("isFromMenuClick", "false");

        PhotoListActivity.scrollToTheTop(false);

        getContext().startActivity(intent);
    }

    /**
     * Flips mLikedByMe and moves mLikesCount by one on the shared Photo object, redraws, then
     * posts to the like or unlike endpoint built from the photo id and the logged-in member's id.
     * The local change is made before the request and does not depend on its result. Being
     * synchronized on the adapter serializes calls.
     */
    private synchronized void changelikeStatus(final Photo photo) {
        String path;

        if (photo.mLikedByMe) {
            path = "https://api.photoshare.example/api/v2/likes/unlike_photo/";
            photo.mLikesCount--;
            photo.mLikedByMe = false;
        } else {
            path = "https://api.photoshare.example/api/v2/likes/like_photo/";
            photo.mLikesCount++;
            photo.mLikedByMe = true;
        }

        // The redraw runs before the network call, so the new icon and count show at once.
        notifyDataSetChanged();

        String fullPath = path + photo.getId() + "/member_id/"
                + User.getFromSharedPreferences(getContext()).getId();
        YgHttpClient.post(fullPath);
    }

    /**
     * Linear search by id; returns the first match, or null when nothing matches.
     */
    public Photo getItemById(String id) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getId().equals(id)) {
                return getItem(i);
            }
        }
        return null;
    }

}

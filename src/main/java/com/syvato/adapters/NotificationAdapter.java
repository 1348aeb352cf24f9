/*
 * Binds each YgNotification to a notification_item row, recycling rows through a ViewHolder kept
 * in the view tag. New notifications get a gray background and others white. The event text and
 * small icon come from YgNotification's type helpers. Tapping a row updates the item's mStatus,
 * repaints the row and opens ProfileActivity with the notification's message id and sender id.
 */
package com.syvato.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvato.Const;
import com.syvato.ProfileActivity;
import com.syvato.R;
import com.syvato.entities.YgNotification;

import java.util.Locale;

public class NotificationAdapter extends ArrayAdapter<YgNotification> {
    /**
     * Rebound to the current row's holder on each getView call.
     */
    private ViewHolder mHolder;

    public NotificationAdapter(Context context) {
        super(context, R.layout.notification_item);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final YgNotification item = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.notification_item, parent, false);
            mHolder = new ViewHolder();
            mHolder.mainLayout = (LinearLayout) convertView.findViewById(R.id.nMainItemLayout);
            mHolder.avatarImg = (ImageView) convertView.findViewById(R.id.nAvatar);
            mHolder.name = (TextView) convertView.findViewById(R.id.nName);
            mHolder.type = (TextView) convertView.findViewById(R.id.nTypeOfEvent);
            mHolder.time = (TextView) convertView.findViewById(R.id.nTime);
            mHolder.smallPicture = (ImageView) convertView.findViewById(R.id.nSmallPicture);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // Both branches set the background so a recycled row drops the previous item's shading.
        if (item.isNew()) {
            mHolder.mainLayout.setBackgroundColor(getContext().getResources().getColor(R.color.white_gray));
        } else {
            mHolder.mainLayout.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
        }

        mHolder.name.setText(item.mFirstname + " " + item.mLastname);

        // A fixed locale makes the error and missed checks match in any letter case on any device
        // language; such URLs get the placeholder instead of a load.
        String avatarUrl = item.mAvatar_url.toLowerCase(Locale.ENGLISH);
        if (avatarUrl.contains("error") || avatarUrl.contains("missed")) {
            // A load still pending for this recycled row's earlier item must not land here.
            Picasso.with(getContext()).cancelRequest(mHolder.avatarImg);
            mHolder.avatarImg.setImageResource(R.drawable.empty_avatar);
        } else {
            Picasso.with(getContext()).load(item.mAvatar_url).error(R.drawable.empty_avatar).into(mHolder.avatarImg);
        }

        mHolder.time.setText(item.mTime);
        // Text and icon are both chosen from the item's type by static helpers.
        mHolder.type.setText(YgNotification.getTextByType(getContext(), item));
        mHolder.smallPicture.setImageResource(YgNotification.getSmallPictureIdByType(item));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Updates the model item through the captured position and repaints the clicked
                // view directly instead of calling notifyDataSetChanged.
                getItem(position).mStatus = Const.NOTIFICATION_COUNT_TAGS[3];
                v.setBackgroundColor(getContext().getResources().getColor(R.color.white));

                Intent it = new Intent(getContext(), ProfileActivity.class);
                it.putExtra("notificationId", item.mMessage_id);
                it.putExtra("membersId", item.mSender_id);
                // NEW_TASK lets startActivity work from a non-Activity context.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(it);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        LinearLayout mainLayout;
        ImageView avatarImg;
        TextView name;
        TextView time;
        TextView type;
        ImageView smallPicture;
    }
}

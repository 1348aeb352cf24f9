/*
 * Turns one notification record, given as a string map, into fields ready for display. The
 * creation time is converted to relative text by PeriodBetweenNowAndPast, and if that throws, the
 * raw "created_at" value is kept instead. The static helpers map the message type to an icon and
 * to localized text, with a fallback for types they do not list.
 */
package com.syvato.entities;

import android.content.Context;

import com.syvato.R;
import com.syvato.utilities.PeriodBetweenNowAndPast;

import java.util.HashMap;

public class YgNotification {
    public final String mSender_id;
    public final String mMessage_id;
    /**
     * Not final because it is set in either the try branch or the catch branch of the constructor.
     */
    public String mTime;
    public final String mMessage_body;
    public final String mMessage_type;
    public String mStatus;
    public final String mUsername;
    public final String mFirstname;
    public final String mLastname;
    public final String mAvatar_url;

    /**
     * Keys missing from the map leave their fields null.
     */
    public YgNotification(Context context, HashMap<String, String> map) {
        this.mSender_id = map.get("sender_id");
        this.mMessage_id = map.get("message_id");
        try {
            // Any exception here, e.g. from a missing or malformed timestamp, falls back to the
            // map's own "created_at" text.
            this.mTime = PeriodBetweenNowAndPast.getInstance(context).getTimeFromNow(map.get("created_at_timestamp"));
        } catch (Exception e) {
            this.mTime = map.get("created_at");
        }
        this.mMessage_body = map.get("message_body");
        this.mMessage_type = map.get("message_type");
        this.mStatus = map.get("status");
        this.mUsername = map.get("sender_username");
        this.mFirstname = map.get("sender_firstname");
        this.mLastname = map.get("sender_lastname");
        this.mAvatar_url = map.get("sender_avatar_url");
    }

    public boolean isNew() {
        // Any status other than "displayed", including null, counts as new.
        return !"displayed".equals(mStatus);
    }

    /**
     * Both like types and any unlisted type share the like icon, so an unknown type still gets a
     * picture.
     */
    public static int getSmallPictureIdByType(YgNotification message) {
        int pictureId;
        switch (message.mMessage_type){
            case "follow":
                pictureId = R.drawable.n_follow;
                break;
            case "like_photo":
            case "like_comment":
                pictureId = R.drawable.n_like;
                break;
            case "comment_photo":
                pictureId = R.drawable.n_message;
                break;
            default:
                pictureId = R.drawable.n_like;
                break;
        }
        return pictureId;
    }

    public static String getTextByType(Context context, YgNotification message){
        String messageBody;
        switch (message.mMessage_type){
            case "follow":
                messageBody = context.getResources().getString(R.string.nFollowedByYou);
                break;
            case "like_photo":
                messageBody = context.getResources().getString(R.string.nLikePhoto);
                break;
            case "like_comment":
                messageBody = context.getResources().getString(R.string.nLikeYourComment);
                break;
            case "comment_photo":
                messageBody = context.getResources().getString(R.string.nCommentYourPhoto);
                break;
            // Unlisted types get a fixed literal rather than a resource string.
            default:
                messageBody = "test message";
        }
        return messageBody;
    }
}

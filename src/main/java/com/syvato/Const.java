/*
 * Holds the JSON keys that callers pass to JSONParser for each kind of server object, plus the
 * photo quality choices. Each tags array names the fields read from one result object:
 * EditProfileActivity reads members with USER_TAGS, UploadProgressActivity photos with PHOTO_TAGS,
 * and CommentsListActivity comments with COMMENTS_TAGS. Where another class indexes into an array,
 * as with the notification counts and errors, the order of the keys matters.
 */
package com.syvato;

/**
 * Keys of the server's JSON answers and the choices the settings offer.
 */
public final class Const {

    /** The keys of a member that User reads. */
    public static final String[] USER_TAGS = {"id", "username", "is_active", "deleted", "firstname",
            "lastname", "email", "fbmemberid", "paypal_email", "avatar_url", "background_url",
            "header_url", "birthdate", "facebook_page", "is_platinum", "authtoken", "fb_agree",
            "joindate", "activation_hash", "followed_count", "followers_count"};

    /** The keys of a photo that Photo reads. */
    public static final String[] PHOTO_TAGS = {"id", "uri", "name", "tags", "is_active", "deleted",
            "postdate", "members_id", "category_id", "thumb_url", "featured_url", "detail_url",
            "fullsize_url", "description", "orientation", "featured", "charity_id", "charity_percent",
            "is_mature", "security", "short_url", "flagged", "username", "firstname", "lastname",
            "member_avatar_url", "item_views_counter", "type_id", "views", "avatar_url", "likes_count",
            "liked_by_me", "commented_by_me", "comments_count"};

    /** The keys of a comment that Comment reads. */
    public static final String[] COMMENTS_TAGS = {"id", "member_id", "photo_id", "firstname",
            "lastname", "message", "avatar_url", "likes_count", "liked_by_me", "created_at_timestamp",
            "created_at"};

    /** The keys of a notification that YgNotification reads. */
    public static final String[] NOTIFICATION_TAGS = {"sender_id", "message_id",
            "created_at_timestamp", "created_at", "message_body", "message_type", "status",
            "sender_username", "sender_firstname", "sender_lastname", "sender_avatar_url"};

    /**
     * The member's notification counts per status: [1] the new (pending) ones; [3] is also the
     * status of a notification that was displayed.
     */
    public static final String[] NOTIFICATION_COUNT_TAGS = {"member_id", "pending", "sent", "displayed"};

    /** [0] the error's code, [1] its description. */
    public static final String[] ERRORS_TAGS = {"code", "description"};

    /**
     * AccountSetActivity builds one radio button per value in this order and picks each label by
     * ordinal, so adding, removing or reordering values must be matched in R.array.asQualityNames.
     */
    public enum Quality {
        BEST, HIGH, MEDIUM, LOW
    }

    /**
     * Private, so the class only holds constants.
     */
    private Const() {
    }
}

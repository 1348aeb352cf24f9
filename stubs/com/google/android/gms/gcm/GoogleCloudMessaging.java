/*
 * Stand-in for Google Play services' GoogleCloudMessaging (GCM push, a service that can't be
 * reached here). Registration ids are made locally from the app's package name and the sender
 * id, so they are the same on every run. A push message arrives, as from GCM, as the broadcast
 * com.google.android.c2dm.intent.RECEIVE for the app's package, which a test or a run sends, with
 * its type, if any, in the "message_type" extra.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    /** The stand-in keeps no state, so each call may make a new one. */
    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object on every call here, where the library hands back one shared instance.
        return new GoogleCloudMessaging(context);
    }

    /**
     * Returns "local-" + package name + "-" + the sender ids joined with ",". Throws IOException
     * when no sender id is given or one is empty.
     */
    public String register(String... senderIds) throws IOException {
        // Makes no network request here; the library's register blocks while the GCM servers issue
        // an id.
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty()) {
                throw new IOException("Empty sender id");
            }
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        return "local-" + mContext.getPackageName() + "-" + senders;
    }

    /** The intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}

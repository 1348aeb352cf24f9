/*
 * Turns each incoming push message into one status-bar notification and one local broadcast.
 * onHandleIntent reads the message's extras and, when there are any, passes them to
 * sendNotification, which does the blocking work on a new thread. That thread copies the extras
 * into a string map, loads the sender's avatar and builds the notification. It then asks
 * YgSettings for the unread count from the server, and the notification is posted and
 * NEW_NOTIFICATION_SEND broadcast only inside that request's success callback.
 */
package com.syvato.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvato.PhotoListActivity;
import com.syvato.R;
import com.syvato.YgSettings;
import com.syvato.entities.YgNotification;
import com.syvato.photo.PhotoHelper;
import com.syvato.utilities.Utilities;

import java.util.HashMap;
import java.util.Set;

public class GcmIntentService extends IntentService {

    /**
     * Action of the local broadcast sent after each notification is posted; receivers registered
     * with LocalBroadcastManager for it learn that a new one arrived.
     */
    public static final String NEW_NOTIFICATION_SEND = "com.syvato.new.notification";
    /**
     * Every notify call uses this one id, so a new message replaces the previous notification
     * instead of stacking; the count shown comes from setNumber.
     */
    private static final int NOTIFICATION_ID = 743;
    private static final String TAG = "GcmIntentService";

    /**
     * IntentService needs a no-argument constructor; the name labels its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG,"GcmIntentService");

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging
                .getInstance(this);
        String messageType = gcm.getMessageType(intent);

        Log.d(TAG + " m", gcm.toString());

        // Intents without extras build no notification at all.
        if (!extras.isEmpty()) {

            Log.d(TAG + " extras", "not empty");

            // Each message notifies once: by its GCM type, or else as the app's own typed message.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                this.sendNotification(extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                this.sendNotification(extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                Log.d(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                this.sendNotification(extras);
                Log.d(TAG, "Received: " + extras.toString());
            } else {
                this.sendNotification(extras);
            }
        }
    }

    private void sendNotification(final Bundle extras) {

        // Runs on its own thread because the avatar download and the count request block;
        // onHandleIntent returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("gcm","gcm start notify");

                // Each value goes through String.valueOf, so a null extra is stored as the text
                // "null" rather than as a null entry.
                HashMap<String, String> notificationMap = new HashMap<String, String>();
                Set<String> set=extras.keySet();
                for(String key: set){
                    Log.d("gcm",key +" "+extras.get(key));
                    notificationMap.put(key, String.valueOf(extras.get(key)));
                }

                YgNotification notification = new YgNotification(getApplicationContext(),notificationMap);

                Bitmap image;
                // URLs containing "error" or "missed" are never fetched; the bundled empty_avatar
                // drawable is converted to a Bitmap and used as the large icon instead.
                if(!notification.mAvatar_url.contains("error") && !notification.mAvatar_url.contains("missed"))
                    image = Utilities.getBitmapFromUrl(notification.mAvatar_url);
                else{
                    Drawable draw =  getApplication().getResources().getDrawable(R.drawable.empty_avatar);
                    image = PhotoHelper.drawableToBitmap(draw);
                }

                final NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(getApplicationContext());

                builder.setAutoCancel(true);

                // Both the small icon and the text line are chosen by YgNotification helpers from
                // this notification's fields.
                builder.setSmallIcon(YgNotification.getSmallPictureIdByType(notification));

                builder.setContentTitle(notification.mFirstname+" "+notification.mLastname);

                builder.setContentText(YgNotification.getTextByType(getApplicationContext(), notification));

                builder.setLargeIcon(image);

                // Tapping opens PhotoListActivity, passing the message id as "notificationId" and
                // the sender id as "membersId".
                Intent intent = new Intent(GcmIntentService.this, PhotoListActivity.class);
                intent.putExtra("notificationId",notification.mMessage_id);
                intent.putExtra("membersId",notification.mSender_id);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and its extras
                // are overwritten by the latest message's ids. Android 12 and later refuse one
                // without a mutability flag.
                builder.setContentIntent(PendingIntent.getActivity(GcmIntentService.this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                // The builder is finished only in onSuccess, after the server's unread count is
                // set as its number, so nothing is shown until that count arrives.
                YgSettings.getInstance(getApplicationContext()).refreshNotificationCountFromServer(getApplicationContext(), new YgSettings.RefreshCounterHandler() {
                    @Override
                    public void onSuccess(int notificationCount) {

                        builder.setNumber(notificationCount);

                        final Notification noti = builder.build();
                        NotificationManager notifyMgr =
                                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                        notifyMgr.notify(NOTIFICATION_ID, noti);

                        // Sent after notify, so a receiver that reacts to it can count on the
                        // notification already being posted.
                        sendResultToUi();
                    }
                },true);
            }
        }).start();
    }

    private void sendResultToUi() {
        Intent intent = new Intent(NEW_NOTIFICATION_SEND);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}

/*
 * Points the received intent itself at GcmIntentService and starts that service with it, so the
 * work runs in the service rather than in the short-lived receiver.
 */
package com.syvato.notification;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push message that GCM delivers as the com.google.android.c2dm.intent.RECEIVE
 * broadcast and hands it, extras unchanged, to GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(intent.setComponent(new ComponentName(context, GcmIntentService.class)));
    }
}

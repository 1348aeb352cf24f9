/*
 * Manages this device's GCM registration for the logged-in member. registerUser checks Google Play
 * services and, when YgSettings holds no registration id, starts GcmRegistrar. GcmRegistrar gets
 * an id from GCM on a background thread, posts it with the member id to the server's register
 * endpoint, and then stores it so later calls skip registration. unregisterUser posts the stored
 * id to the unregister endpoint and clears it on success. A failed registration schedules another
 * attempt with a longer delay.
 */
package com.syvato.notification;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.RequestParams;
import com.syvato.R;
import com.syvato.YgHttpClient;
import com.syvato.YgSettings;
import com.syvato.entities.User;

import java.io.IOException;

public class NotificationHelper {
    /**
     * Set by registerUser; GcmRegistrar falls back to a fresh instance while this is still null.
     */
    private GoogleCloudMessaging mGcm;
    /**
     * Serves as the Context for settings, resources and the stored user, and hosts the Play
     * services error dialog.
     */
    private final Activity mActivity;

    private static final String TAG = "GCMNotification";

    /**
     * Request code of the error dialog; the dialog's result reaches the activity's
     * onActivityResult under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public NotificationHelper(Activity activity) {
        this.mActivity = activity;
    }

    public void registerUser() {
        if (checkPlayServices()) {
            mGcm = GoogleCloudMessaging.getInstance(mActivity);
            String regid = YgSettings.getInstance(mActivity).getRegistrationId(mActivity);

            // An empty string means "not registered"; unregisterUser writes "" to reset to this
            // state.
            if (regid.isEmpty()) {
                // Register in background
                registerInBackground();
            }
        } else {
            Log.d(TAG, "No valid Google Play Services APK found.");
        }
    }

    public void unregisterUser() {
        Log.d("gcm", "unregister user");
        RequestParams params = new RequestParams();
        params.put("member_id", User.getFromSharedPreferences(mActivity).getId());
        params.put("device_token",  YgSettings.getInstance(mActivity).getRegistrationId(mActivity));
        Log.d("unreg params", params.toString());

        YgHttpClient.post("https://www.app-server.example/api/v2/notifications/unregister/", params, new YgHttpClient.OnSuccessHandler() {
            @Override
            public void onSuccess(String content) {
                Log.i("unregisterUser",content);
                // The id is cleared only on success, so after a failed unregister it stays stored
                // and registerUser will not register again.
                YgSettings.getInstance(mActivity).storeRegistrationId(mActivity, "");
            }
        });
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows a resolution dialog
     * for user-recoverable errors, or just logs, and returns false.
     */
    public boolean checkPlayServices() {
        boolean available = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.d(TAG, "This device is not supported.");
            }
            available = false;
        }
        return available;
    }

    private void registerInBackground() {
        GcmRegistrar registrar = new GcmRegistrar();
        // First attempt starts with a 0 ms delay; the argument is how long the task sleeps before
        // registering.
        registrar.execute(0);
    }

    private void sendRegistrationIdToBackend(String reg_id) {
        Log.d("reg id ", reg_id);

        RequestParams params = new RequestParams();
        params.put("member_id", User.getFromSharedPreferences(mActivity).getId());
        params.put("device_token", reg_id);

        // The synchronous post is used because this runs inside doInBackground, already off the
        // main thread, and the id is stored only after it returns.
        YgHttpClient.postSync("https://www.app-server.example/api/v2/notifications/register/", params, new YgHttpClient.OnSuccessHandler() {
            @Override
            public void onSuccess(String content) {
                Log.d("register notification", content);
            }
        });
    }

    class GcmRegistrar extends AsyncTask<Integer, Void, String> {
        /**
         * Retry delays in milliseconds: at least 100 and at most 30000.
         */
        private static final double MIN_TIME = 100;
        private static final double MAX_TIME = 1000 * 30;
        private static final int FACTOR = 2;

        @Override
        protected String doInBackground(Integer... params) {
            String msg = "";
            try {
                Thread.sleep(params[0]);
                String regid;
                if (mGcm == null) {
                    regid = GoogleCloudMessaging.getInstance(
                            mActivity).register(
                            mActivity.getResources()
                                    .getString(R.string.google_service_id));
                } else {
                    regid = mGcm.register(mActivity.getResources()
                            .getString(R.string.google_service_id));
                }

                msg = "Device registered, registration ID=" + regid;

                // If register throws, execution skips to the catch, so neither the backend nor the
                // settings receive an id.
                sendRegistrationIdToBackend(regid);
                // Persist the regID - no need to register again.

                YgSettings.getInstance(mActivity).storeRegistrationId(mActivity, regid);
            } catch (IOException | InterruptedException ex) {
                msg = "Error :" + ex.getMessage();
                ex.printStackTrace();
                // A new task is created for each retry because an AsyncTask runs only once.
                // Retries stop once the delay just used reaches 27000 (90% of MAX_TIME).
                if (params[0] < (MAX_TIME * 0.9)) {
                    GcmRegistrar registrar = new GcmRegistrar();
                    Integer time = getNewExponentialTime(params[0]);
                    registrar.execute(time);
                }
            }
            Log.d("gcm", "registerInBackground " + msg);
            return msg;
        }

        /**
         * Doubles the delay (at least MIN_TIME), then adds e^(doubled/100) and caps at MAX_TIME.
         * Starting from 0 this yields 102, 211, 490 and 19013, then the 30000 cap, after which no
         * further retry is scheduled.
         */
        private Integer getNewExponentialTime(Integer val) {
            Double time = Math.max(val * FACTOR, MIN_TIME);
            Double exp = Math.exp(time / MIN_TIME) + time;
            time = Math.min(exp, MAX_TIME);
            return time.intValue();
        }

        @Override
        protected void onPostExecute(String msg) {
            Log.d("gcm", "onPostExecute " + msg);
        }
    }
}

/*
 * A process-wide singleton over one private SharedPreferences file that holds app settings: photo
 * and video quality, a charity id, the last statistics upload date, notification state and unread
 * count, the push registration id with the app version it was made for, and a list of user ids.
 * Getters never throw on missing or malformed values but return a fixed default instead. Values
 * are written with apply, so they are saved asynchronously. refreshNotificationCountFromServer
 * fetches the unread count over HTTP, stores it through setNewNotificationCount and then passes it
 * to an optional callback.
 */
package com.syvato;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.syvato.entities.User;
import com.syvato.utilities.JSONParser;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class YgSettings {

    /**
     * Used both to look up the installed version code and as a log tag.
     */
    private static final String PACKAGE_NAME = "com.syvato";
    private static final String PREFERENCES = "SyvaTo Preferences";
    private static final String PHOTO_Q = "photo_quality";
    private static final String VIDEO_Q = "video_quality";
    private static final String CHARITY = "charity_provider";
    /**
     * Preference keys; every value is stored as a String except APP_VERSION, which is an int.
     */
    private static final String LAST_STAT_UPLOAD = "last_statisctic_upload";
    private static final String NOTIFICATION_STATE = "notification_state";
    private static final String NEW_NOTIFICATION_COUNT = "new_notification_count";
    private static final String GCM_REG_ID = "gcm_reg_id";
    private static final String APP_VERSION = "app_version_when_gcm_registered";
    private static final String LIST_OF_USER_WHICH_SEE_MOTIVATIONS = "list_of_user_whith_see_motivation";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile YgSettings instance;
    private final SharedPreferences mPref;

    private YgSettings(Context context) {
        mPref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The local copy means only one volatile read on the common path; the preferences come from
     * the context of the first call, and the context passed in later calls is not used.
     */
    public static YgSettings getInstance(Context context) {
        YgSettings localInstance = instance;
        if (localInstance == null) {
            synchronized (YgSettings.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new YgSettings(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Matches the stored name against each Quality's toString; a missing or unknown name falls
     * back to BEST.
     */
    public Const.Quality getPhotoQuality() {
        String qualityName = mPref.getString(PHOTO_Q, "");
        for (Const.Quality q : Const.Quality.values()) {
            if (q.toString().equals(qualityName)) {
                return q;
            }
        }
        return Const.Quality.BEST;
    }

    public void setPhotoQuality(Const.Quality photoQuality) {
        SharedPreferences.Editor ed = mPref.edit();
        ed.putString(PHOTO_Q, photoQuality.toString());
        ed.apply();
    }

    public Const.Quality getVideoQuality() {
        String qualityName = mPref.getString(VIDEO_Q, "");
        for (Const.Quality q : Const.Quality.values()) {
            if (q.toString().equals(qualityName)) {
                return q;
            }
        }
        return Const.Quality.BEST;
    }

    public void setVideoQuality(Const.Quality videoQuality) {
        SharedPreferences.Editor ed = mPref.edit();
        ed.putString(VIDEO_Q, videoQuality.toString());
        ed.apply();
    }

    /**
     * A missing or non-numeric value gives 0.
     */
    public int getCharity() {
        String charity = mPref.getString(CHARITY, "");
        int result = 0;
        try {
            result = Integer.parseInt(charity);
        } catch (Exception ignored) {
        }
        return result;
    }

    public void setCharity(int charity) {
        SharedPreferences.Editor ed = mPref.edit();
        ed.putString(CHARITY, String.valueOf(charity));
        ed.apply();
    }

    /**
     * The stored text keeps only the day in UK English month names, so a parsed value is midnight
     * of that day; if nothing is stored or parsing fails, the current time is returned.
     */
    public Date getLastUploadStatisticTime() {
        Date result;
        String date = mPref.getString(LAST_STAT_UPLOAD, "");
        try {
            result = new SimpleDateFormat("MMMM d, yyyy", Locale.UK).parse(date);
        } catch (Exception ex) {
            result = new Date();
        }

        return result;
    }

    public void setLastUploadStatisticTime(Date date) {
        SharedPreferences.Editor ed = mPref.edit();
        String dateString = new SimpleDateFormat("MMMM d, yyyy", Locale.UK).format(date);
        ed.putString(LAST_STAT_UPLOAD, dateString);
        ed.apply();
    }

    /**
     * parseBoolean ignores case and yields false for a missing value, so notifications are off
     * until enabled.
     */
    public boolean isNotificationEnable() {
        String isEnable = mPref.getString(NOTIFICATION_STATE, "");
        boolean result = false;
        try {
            result = Boolean.parseBoolean(isEnable);
        } catch (Exception ignored) {
        }

        return result;
    }

    public void setNotificationEnable(boolean state) {
        SharedPreferences.Editor ed = mPref.edit();
        ed.putString(NOTIFICATION_STATE, String.valueOf(state));
        ed.apply();
    }

    /**
     * A missing or non-numeric count reads as 0.
     */
    public int getNewNotificationCount() {
        String count = mPref.getString(NEW_NOTIFICATION_COUNT, "");
        int result = 0;
        try {
            result = Integer.parseInt(count);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    public void setNewNotificationCount(int count) {
        SharedPreferences.Editor ed = mPref.edit();
        ed.putString(NEW_NOTIFICATION_COUNT, String.valueOf(count));
        ed.apply();
    }

    /**
     * With syncRequest true the request goes through YgHttpClient.postSync, otherwise through
     * post; in both cases the URL ends with the stored user's id.
     */
    public void refreshNotificationCountFromServer(Context context, final RefreshCounterHandler onSuccess, boolean syncRequest) {
        YgHttpClient.OnSuccessHandler refreshHandler = new YgHttpClient.OnSuccessHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    // Takes the first object of the "results" array, keeping only the keys in
                    // NOTIFICATION_COUNT_TAGS; the keys are logged for debugging.
                    HashMap<String, String> result = JSONParser.getHashMapsFromString(null, content, "results", Const.NOTIFICATION_COUNT_TAGS).get(0);
                    for (String key : result.keySet()) {
                        Log.d("refreshNotificationCount", key + " " + result.get(key));
                    }
                    // The count is read from the second tag; if it is missing, not a number or the
                    // list is empty, the catch below logs it, and neither the stored count nor the
                    // callback is touched.
                    int newNotificationCount = Integer.valueOf(result.get(Const.NOTIFICATION_COUNT_TAGS[1]));
                    setNewNotificationCount(newNotificationCount);
                    if (onSuccess != null) {
                        onSuccess.onSuccess(newNotificationCount);
                    }
                } catch (Exception ex) {
                    Log.d(PACKAGE_NAME, "I can't refresh count of notification. " + ex.getMessage());
                }

            }
        };
        if (syncRequest) {
            YgHttpClient.postSync("https://www.sample-service.example/api/v2/notifications/member_messages_count/" + User.getFromSharedPreferences(context).getId(), refreshHandler);
        } else {
            YgHttpClient.post("https://www.sample-service.example/api/v2/notifications/member_messages_count/" + User.getFromSharedPreferences(context).getId(), refreshHandler);
        }
    }

    /**
     * Receives the new count only after it has been saved.
     */
    public interface RefreshCounterHandler {
        public void onSuccess(int newNotificationCount);
    }

    /**
     * Returns "" when no id is stored or the app's version code differs from the one saved with
     * the id, so the caller registers again after an update.
     */
    public String getRegistrationId(Context context) {
        String registrationId = mPref.getString(GCM_REG_ID, "");
        Log.d("registrationId", registrationId);
        if (registrationId.isEmpty()) {
            Log.d("GCMNotification", "Registration not found.");
            return "";
        }

        int registeredVersion;
        try {
            // With no stored version, MIN_VALUE never equals a real version code or the 0
            // fallback, so the id is rejected.
            registeredVersion = mPref.getInt(APP_VERSION, Integer.MIN_VALUE);
        } catch (ClassCastException ex) {
            //the stored version has another type; treat it as the current version
            registeredVersion = getAppVersion(context);
        }

        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.d("GCMNotification", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads versionCode for PACKAGE_NAME; if the package is not found, it logs and returns 0.
     */
    public int getAppVersion(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Application version", e.getLocalizedMessage());
        }
        return versionCode;
    }

    /**
     * Saves the id together with the current version code so getRegistrationId can detect an app
     * update.
     */
    public void storeRegistrationId(Context context, String regId) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(GCM_REG_ID, regId);
        editor.putInt(APP_VERSION, getAppVersion(context));
        editor.apply();
    }

    /**
     * Only the id is removed; the stored version stays, but getRegistrationId returns "" anyway
     * because the id is now empty.
     */
    public void clearRegistrationId() {
        SharedPreferences.Editor editor = mPref.edit();
        editor.remove(GCM_REG_ID);
        editor.apply();
    }


    /**
     * Appends ",id" to a comma-joined string: starting empty, adding "7" then "9" stores ",7,9";
     * adding an id twice stores it twice.
     */
    public void addUserWhichSeeMotivation(String userId) {
        SharedPreferences.Editor editor = mPref.edit();

        String oldValue = mPref.getString(LIST_OF_USER_WHICH_SEE_MOTIVATIONS, "");
        editor.putString(LIST_OF_USER_WHICH_SEE_MOTIVATIONS, oldValue + "," + userId);
        editor.apply();
    }

    /**
     * Splitting ",7,9" gives "", "7" and "9", so the leading empty piece is harmless, and only an
     * exact id matches ("7" does not match "77").
     */
    public boolean isUserSeeMotivation(String userId) {
        String idList = mPref.getString(LIST_OF_USER_WHICH_SEE_MOTIVATIONS, "");
        List<String> idArrayList = Arrays.asList(idList.split(","));
        return idArrayList.contains(userId);
    }
}

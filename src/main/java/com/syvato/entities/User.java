/*
 * Holds one account's profile as strings and keeps the signed-in user in the private "user_info"
 * shared preferences. A user is built empty, from positional fields, or from a string map whose
 * keys match the ones saveToSharedPreferences writes. getFromSharedPreferences reads those keys
 * back, with "" for any missing one. Saving sets the "isLogin" flag that isLogin checks, and
 * clearSharedPreference removes it with everything else. The signed-in user's avatar is cached in
 * one static bitmap shared by all instances and filled by a background thread that loadAvatar
 * starts, while showAvatar loads a given user's picture straight into a view without touching that
 * cache.
 */
package com.syvato.entities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.syvato.R;
import com.syvato.photo.PhotoHelper;
import com.syvato.utilities.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class User {
    private String mId;
    private String mUsername;
    /**
     * Flags, dates and counts are kept as plain strings just as they were passed in; nothing in
     * this class converts them to numbers or booleans.
     */
    private String mIsActive;
    private String mDeleted;
    private String mFirstname;
    private String mLastname;
    private String mFbMemberid;
    private String mEmail;
    private String mPaypalEmail;
    private String mAvatarUrl;
    private String mBackgroundUrl;
    private String mHeaderUrl;
    private String mBirthdate;
    /**
     * No constructor sets this field, so it stays null until setTwitter_username is called.
     */
    private String mTwitterUsername;
    private String mFacebookPage;
    private String mIsPlatinum;
    private String mAuthtoken;
    private String mFbAgree;
    private String mJoindate;
    private String mActivationHash;
    /**
     * Unlike the other fields, the two counts are never written to or read from preferences.
     */
    private String mFollowedCount;
    private String mFollowersCount;

    /**
     * Stored in preferences by the enum constant's name.
     */
    private LoginProvider mLoginProvider;

    /**
     * Saved values are read back with valueOf, so renaming a constant makes previously saved
     * values come back as Undefined.
     */
    public enum LoginProvider {
        SyvaTo,
        Facebook,
        Undefined;
    }

    public User() {
        // Every string field starts as "", the two counts become "0" through the chained
        // constructor, the twitter username stays null, and the provider is Undefined.
        this("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", LoginProvider.Undefined);
    }

    public User(String id, String username, String is_active, String deleted, String firstname, String lastname, String email, String fbmemberid, String paypal_email, String avatar_url, String background_url, String header_url, String birthdate, String facebook_page, String is_platinum, String authtoken, String fb_agree, String joindate, String activation_hash, LoginProvider loginProvider) {
        this.mId = id;
        this.mUsername = username;
        this.mIsActive = is_active;
        this.mDeleted = deleted;
        this.mFirstname = firstname;
        this.mLastname = lastname;
        this.mEmail = email;
        this.mFbMemberid = fbmemberid;
        this.mPaypalEmail = paypal_email;
        this.mAvatarUrl = avatar_url;
        this.mBackgroundUrl = background_url;
        this.mHeaderUrl = header_url;
        this.mBirthdate = birthdate;
        this.mFacebookPage = facebook_page;
        this.mIsPlatinum = is_platinum;
        this.mAuthtoken = authtoken;
        this.mFbAgree = fb_agree;
        this.mJoindate = joindate;
        this.mActivationHash = activation_hash;
        // The counts are not parameters, so a user built this way always starts with "0" for both.
        mFollowedCount = "0";
        mFollowersCount = "0";

        mLoginProvider = loginProvider;
    }

    /**
     * Any key absent from the map leaves its field null rather than "", unlike the preference
     * reader. The map supplies its own counts, and no twitter key is read.
     */
    public User(HashMap<String, String> userInfo, LoginProvider loginProvider) {
        this.mId = userInfo.get("id");
        this.mUsername = userInfo.get("username");
        this.mIsActive = userInfo.get("is_active");
        this.mDeleted = userInfo.get("deleted");
        this.mFirstname = userInfo.get("firstname");
        this.mLastname = userInfo.get("lastname");
        this.mEmail = userInfo.get("email");
        this.mFbMemberid = userInfo.get("fbmemberid");
        this.mPaypalEmail = userInfo.get("paypal_email");
        this.mAvatarUrl = userInfo.get("avatar_url");
        this.mBackgroundUrl = userInfo.get("background_url");
        this.mHeaderUrl = userInfo.get("header_url");
        this.mBirthdate = userInfo.get("birthdate");
        this.mFacebookPage = userInfo.get("facebook_page");
        this.mIsPlatinum = userInfo.get("is_platinum");
        this.mAuthtoken = userInfo.get("authtoken");
        this.mFbAgree = userInfo.get("fb_agree");
        this.mJoindate = userInfo.get("joindate");
        this.mActivationHash = userInfo.get("activation_hash");
        mFollowedCount = userInfo.get("followed_count");
        mFollowersCount = userInfo.get("followers_count");

        mLoginProvider = loginProvider;
    }

    /**
     * Name of the private preference file shared by the login flag, the profile fields and the
     * avatar URL.
     */
    private static final String USER_PREFERENCES = "user_info";

    /**
     * True only after saveToSharedPreferences has written the string "true". On a fresh install or
     * after clearSharedPreference, the default "" is returned, so the result is false.
     */
    public static boolean isLogin(Context context) {
        SharedPreferences sPref = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        return sPref.getString("isLogin", "").equals("true");
    }

    public static void saveToSharedPreferences(User user, Context context) {
        SharedPreferences sPref = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        // The login flag goes into the same edit as the profile, so the flag and the fields are
        // applied together.
        ed.putString("isLogin", "true");
        ed.putString("id", user.getId());
        ed.putString("username", user.getUsername());
        ed.putString("is_active", user.getIs_active());
        ed.putString("deleted", user.getDeleted());
        ed.putString("firstname", user.getFirstname());
        ed.putString("lastname", user.getLastname());
        ed.putString("email", user.getEmail());
        ed.putString("fbmemberid", user.getFbmemberid());
        ed.putString("paypal_email", user.getPaypal_email());
        ed.putString("avatar_url", user.getAvatar_url());
        ed.putString("background_url", user.getBackground_url());
        ed.putString("header_url", user.getHeader_url());
        ed.putString("birthdate", user.getBirthdate());
        ed.putString("twitter_username", user.getTwitter_username());
        ed.putString("facebook_page", user.getFacebook_page());
        ed.putString("is_platinum", user.getIs_platinum());
        ed.putString("authtoken", user.getAuthtoken());
        ed.putString("fb_agree", user.getFb_agree());
        ed.putString("joindate", user.getJoindate());
        ed.putString("activation_hash", user.getActivation_hash());
        // The enum's name is stored, e.g. "Facebook", which LoginProvider.valueOf turns back into
        // the constant when reading.
        ed.putString("loginProvider", user.getLoginProvider().toString());

        // apply() updates the in-memory preferences at once and writes to disk later, so isLogin
        // and getFromSharedPreferences see the new values as soon as this returns.
        ed.apply();

        // Refreshes the cached avatar from the new URL on a background thread; the cache can still
        // hold the previous bitmap until that thread finishes.
        loadAvatar(context, user.getAvatar_url());
    }

    /**
     * Rebuilds the user from the saved keys. With nothing saved, every field is "", and the counts
     * come back as "0" through the constructor because they are never stored.
     */
    public static User getFromSharedPreferences(Context context) {
        SharedPreferences sPref = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);

        String id = sPref.getString("id", "");
        String username = sPref.getString("username", "");
        String is_active = sPref.getString("is_active", "");
        String deleted = sPref.getString("deleted", "");
        String firstname = sPref.getString("firstname", "");
        String lastname = sPref.getString("lastname", "");
        String email = sPref.getString("email", "");
        String fbmemberid = sPref.getString("fbmemberid", "");
        String paypal_email = sPref.getString("paypal_email", "");
        String avatar_url = sPref.getString("avatar_url", "");
        String background_url = sPref.getString("background_url", "");
        String header_url = sPref.getString("header_url", "");
        String birthdate = sPref.getString("birthdate", "");
        String facebook_page = sPref.getString("facebook_page", "");
        String is_platinum = sPref.getString("is_platinum", "");
        String authtoken = sPref.getString("authtoken", "");
        String fb_agree = sPref.getString("fb_agree", "");
        String joindate = sPref.getString("joindate", "");
        String activation_hash = sPref.getString("activation_hash", "");
        LoginProvider loginProvider;
        // valueOf throws IllegalArgumentException for "" or an unknown name, e.g. when no provider
        // was saved, so such values fall back to Undefined.
        try {
            loginProvider = LoginProvider.valueOf(sPref.getString("loginProvider", ""));
        } catch (Exception e) {
            loginProvider = LoginProvider.Undefined;
        }

        return new User(id, username, is_active, deleted, firstname, lastname, email, fbmemberid, paypal_email, avatar_url, background_url, header_url, birthdate, facebook_page, is_platinum, authtoken, fb_agree, joindate, activation_hash, loginProvider);
    }

    /**
     * Removes every key in the file, including "isLogin", so isLogin becomes false. The static
     * avatar cache is left as it is.
     */
    public static void clearSharedPreference(Context context) {
        SharedPreferences sPref = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.clear();
        ed.apply();
    }

    /**
     * Cached, round-cropped avatar of the signed-in user, written by loader threads and read on
     * the UI thread. Volatile makes each write visible to readers without locking. null means
     * nothing has loaded yet or the last load failed.
     */
    private static volatile Bitmap avatar;

    /**
     * Returns at once, and the picture arrives later. Each call starts its own thread, so two
     * calls close together race and whichever finishes last sets the cache.
     */
    public static void loadAvatar(final Context context, final String url) {
        Thread getAvatar = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null url throws here and ends in the catch below, which clears the cache.
                    // URLs containing "error" or "missed" in any letter case, e.g.
                    // ".../MISSED.png", are treated as failed loads without making a network
                    // request.
                    String avatarToLowerCase = url.toLowerCase(Locale.ENGLISH);
                    if (avatarToLowerCase.contains("error") || avatarToLowerCase.contains("missed")) {
                        throw new Exception("Url contains error or missed");
                    }

                    Bitmap loadedAvatar = Utilities.getBitmapFromUrl(url);
                    // The bitmap is round-cropped before it is cached, so every reader of the
                    // cache gets the cropped form.
                    User.setAvatar(PhotoHelper.getCroppedBitmap(context, loadedAvatar));
                } catch (Exception e) {
                    Log.d("Avatar dont load", e.toString());
                    // Any failure, whether in fetching, cropping or the URL check, leaves the
                    // cache null so callers fall back to the placeholder.
                    User.setAvatar(null);
                }
            }
        },"loadAvatar Thread");
        getAvatar.start();
    }

    /**
     * Non-blocking. When the cache is empty, this starts a load from the saved URL but still
     * returns null on this call, and each call made while the cache is empty starts another load.
     */
    public static Bitmap getAvatar(Context context) {
        if (avatar == null) {
            SharedPreferences sPref = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
            String url = sPref.getString("avatar_url", "");
            loadAvatar(context, url);
        }
        return avatar;
    }

    /**
     * Shows whatever is cached at this moment. A load started by this call does not update the
     * view when it finishes, so the placeholder stays until this is called again.
     */
    public static void showCurrentUserAvatar(Context context, ImageView avatarView) {
        Bitmap currentUserAvatar = User.getAvatar(context);
        if (currentUserAvatar != null) {
            avatarView.setImageBitmap(currentUserAvatar);
        } else {
            avatarView.setImageResource(R.drawable.empty_avatar_round);
        }
    }

    public static void setAvatar(Bitmap avatar) {
        User.avatar = avatar;
    }

    /**
     * Loads this user's own avatar URL, not the saved one, and never reads or writes the static
     * cache. The view is made visible on both success and failure, so callers can keep it hidden
     * until either the picture or the placeholder is ready.
     */
    public void showAvatar(final ImageView view, final Activity activity, final boolean needRoundCrop){
        Thread getAvatar = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String avatarToLowerCase = mAvatarUrl.toLowerCase(Locale.ENGLISH);
                    if (avatarToLowerCase.contains("error") || avatarToLowerCase.contains("missed")) {
                        throw new Exception("Url contains error or missed");
                    }

                    Bitmap loadedAvatar = Utilities.getBitmapFromUrl(mAvatarUrl);
                    final Bitmap finalBitmap;
                    if (needRoundCrop) {
                        // The round crop is applied only on request; otherwise the bitmap is shown
                        // as fetched.
                        finalBitmap = PhotoHelper.getCroppedBitmap(activity, loadedAvatar);
                    } else {
                        finalBitmap = loadedAvatar;
                    }

                    // Views may only be changed on the UI thread, so the result is handed back
                    // through runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(finalBitmap);
                            view.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Exception ex) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The placeholder matches the requested shape: round when cropping was
                            // asked for, plain otherwise.
                            if (needRoundCrop) {
                                view.setImageResource(R.drawable.empty_avatar_round);
                            } else {
                                view.setImageResource(R.drawable.empty_avatar);
                            }
                            view.setVisibility(View.VISIBLE);
                        }
                    });
                    Log.d("Avatar dont load", ex.toString());
                }
            }
        },"showAvatar Thread");
        getAvatar.start();
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getIs_active() {
        return mIsActive;
    }

    public void setIs_active(String is_active) {
        this.mIsActive = is_active;
    }

    public String getDeleted() {
        return mDeleted;
    }

    public void setDeleted(String deleted) {
        this.mDeleted = deleted;
    }

    public String getFirstname() {
        return mFirstname;
    }

    public void setFirstname(String firstname) {
        this.mFirstname = firstname;
    }

    public String getLastname() {
        return mLastname;
    }

    public void setLastname(String lastname) {
        this.mLastname = lastname;
    }

    public String getFbmemberid() {
        return mFbMemberid;
    }

    public void setFbmemberid(String fbmemberid) {
        this.mFbMemberid = fbmemberid;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getPaypal_email() {
        return mPaypalEmail;
    }

    public void setPaypal_email(String paypal_email) {
        this.mPaypalEmail = paypal_email;
    }

    public String getAvatar_url() {
        return mAvatarUrl;
    }

    public void setAvatar_url(String avatar_url) {
        this.mAvatarUrl = avatar_url;
    }

    public String getBackground_url() {
        return mBackgroundUrl;
    }

    public void setBackground_url(String background_url) {
        this.mBackgroundUrl = background_url;
    }

    public String getHeader_url() {
        return mHeaderUrl;
    }

    public void setHeader_url(String header_url) {
        this.mHeaderUrl = header_url;
    }

    public String getBirthdate() {
        return mBirthdate;
    }

    public void setBirthdate(String birthdate) {
        this.mBirthdate = birthdate;
    }

    public String getTwitter_username() {
        return mTwitterUsername;
    }

    public void setTwitter_username(String twitter_username) {
        this.mTwitterUsername = twitter_username;
    }

    public String getFacebook_page() {
        return mFacebookPage;
    }

    public void setFacebook_page(String facebook_page) {
        this.mFacebookPage = facebook_page;
    }

    public String getIs_platinum() {
        return mIsPlatinum;
    }

    public void setIs_platinum(String is_platinum) {
        this.mIsPlatinum = is_platinum;
    }

    public String getAuthtoken() {
        return mAuthtoken;
    }

    public void setAuthtoken(String authtoken) {
        this.mAuthtoken = authtoken;
    }

    public String getFb_agree() {
        return mFbAgree;
    }

    public void setFb_agree(String fb_agree) {
        this.mFbAgree = fb_agree;
    }

    public String getJoindate() {
        return mJoindate;
    }

    public void setJoindate(String joindate) {
        this.mJoindate = joindate;
    }

    public String getActivation_hash() {
        return mActivationHash;
    }

    public void setActivation_hash(String activation_hash) {
        this.mActivationHash = activation_hash;
    }

    public LoginProvider getLoginProvider() {
        return mLoginProvider;
    }

    public void setLoginProvider(LoginProvider loginProvider) {
        this.mLoginProvider = loginProvider;
    }

    /**
     * Reports only whether the static cache holds a bitmap, not whether a load is still under way.
     */
    public static boolean isAvatar() {
        return avatar != null;
    }

    public String getFollowed_count() {
        return mFollowedCount;
    }

    public void setFollowedCount(String followed_count) {
        this.mFollowedCount = followed_count;
    }

    public String getFollowers_count() {
        return mFollowersCount;
    }

    public void setFollowers_count(String followers_count) {
        this.mFollowersCount = followers_count;
    }

    /**
     * Returns whole years from the birthdate to now as counted by Utilities.getDiffYears, or 0
     * when no birthdate is set.
     */
    @SuppressLint("SimpleDateFormat")
    public int getAge() {
        Log.d("getAge", "age " + mBirthdate);

        if ((mBirthdate == null) || (mBirthdate.equals(""))) {
            return 0;
        }

        // The pattern "yyyy-M-dd" accepts a one- or two-digit month, e.g. "1990-3-05" or
        // "1990-11-05".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");
        // If parsing fails, the exception is only printed and birthdate keeps this current time.
        Date birthdate = new Date();
        try {
            birthdate = sdf.parse(mBirthdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date now = new Date();
        return Utilities.getDiffYears(birthdate, now);
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        if ((other == null)) {
            result = false;
        } else if (other == this) {
            result = true;
        } else if (!(other instanceof User)) {
            result = false;
        } else {
            // Users are equal when their ids are equal, whatever their other fields hold, so a
            // refreshed copy of a profile matches the old one.
            result = ((User) other).getId().equals(this.getId());
        }
        return result;
    }

    /**
     * The id's own hash, so an empty id, as a placeholder user has, hashes too. Equal ids give
     * equal hashes, which keeps this consistent with equals.
     */
    @Override
    public int hashCode() {
        return this.getId().hashCode();
    }
}

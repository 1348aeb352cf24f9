/*
 * Static helpers used across the app: toasts, a connectivity check, turning a content Uri into a
 * file path, hiding the soft keyboard, blocking downloads and a whole-year date difference. The
 * two downloads share openConnection, which passes the URL through YgHttpClient.resolve and sets
 * both timeouts. Each download closes its stream and disconnects in finally blocks, whatever the
 * outcome. None of the helpers keeps state between calls.
 */
package com.syvato.utilities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.syvato.YgHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

public class Utilities {

    private static final String TAG = "Utilities";
    /**
     * Used for both the connect and the read timeout, so a download that gets no data fails after
     * 15 seconds instead of waiting without end.
     */
    private static final int TIMEOUT_MS = 15000;

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The file path behind a file or media store URI, or null when the URI names no file.
     */
    public static String getRealPathFromURI(Uri contentUri, Context context) {
        if (contentUri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(contentUri.getScheme())) {
            // File Uris need no lookup, so their path is returned directly.
            return contentUri.getPath();
        }
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            // Other schemes are asked for the media store DATA column. A provider without that
            // column makes getColumnIndexOrThrow throw, and the catch turns this into a logged
            // null.
            cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception ex) {
            Log.e(TAG, "No path for " + contentUri + ": " + ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * A touch on any view under the given one that is not a text field hides the soft keyboard.
     */
    public static void setupUiForHideKeyboard(final Activity activity, View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    // Returning false leaves the event unconsumed, so the touched view still
                    // handles clicks and scrolling as usual.
                    return false;
                }
            });
        }
        // Recurses into every child, so it must run after the layout is inflated; views added
        // later get no listener.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupUiForHideKeyboard(activity, group.getChildAt(i));
            }
        }
    }

    private static void hideSoftKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With nothing focused there is no window token to use, so nothing is hidden.
        if (focused != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Downloads and decodes an image; null when the download or decoding fails. Blocks, so it must
     * run off the UI thread.
     */
    public static Bitmap getBitmapFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url);
            InputStream input = connection.getInputStream();
            try {
                // A body that is not an image decodes to null, which is returned without a log
                // entry.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "Can't load image " + url + ": " + ex.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The body of a GET of the URL, or an empty string when the request fails. Blocks, so it must
     * run off the UI thread.
     */
    public static String getStringFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url);
            // For an HTTP error status such as 404, getInputStream throws IOException, so the
            // caller gets the empty string.
            InputStream input = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return body.toString("UTF-8");
            } finally {
                input.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "Can't load " + url + ": " + ex.toString());
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(YgHttpClient.resolve(url)).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /**
     * Whole years from first to last: a year counts only once its anniversary has been reached.
     */
    public static int getDiffYears(Date first, Date last) {
        // Both Calendars use the default time zone, so the months and days compared are local
        // ones.
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        // Example: from 20 May of one year to 19 May ten years later, the year difference is 10.
        // Because day 20 is after day 19 in the same month, 9 is returned; on 20 May it would stay
        // 10.
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH)
                || (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DAY_OF_MONTH) > b.get(Calendar.DAY_OF_MONTH))) {
            diff--;
        }
        return diff;
    }
}

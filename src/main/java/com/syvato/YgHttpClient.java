/*
 * Sends form POST requests through one shared asynchronous client and one shared synchronous
 * client, both created when the class loads. Every public post and postSync overload fills in
 * empty RequestParams or a null handler where needed. It then rewrites the URL through resolve,
 * logs it, and passes it on with a fresh response handler from createResponseHandler. resolve is
 * public and Utilities.openConnection calls it too, so the syvato.server property redirects the
 * plain GET downloads in the same way.
 */
package com.syvato;

import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cz.msebera.android.httpclient.Header;

/**
 * POST requests to the app's server. post calls back on the UI thread; postSync runs the request
 * on the calling thread and calls back there, so it must not be used from the UI thread. A failed
 * request is only logged and the handler is not called.
 */
public class YgHttpClient {

    private static final String TAG = "YgHttpClient";
    /**
     * System property with the base URL (such as http://127.0.0.1:8080) that every server URL is
     * pointed at instead of the host the code names.
     */
    private static final String SERVER_PROPERTY = "syvato.server";
    private static final Pattern API_URL = Pattern.compile("^https?://[^/]+(/api/.*)$");

    private static final AsyncHttpClient sAsyncClient = new AsyncHttpClient();
    private static final SyncHttpClient sSyncClient = new SyncHttpClient();

    public interface OnSuccessHandler {
        void onSuccess(String content);
    }

    /**
     * With the "syvato.server" property set, "https://any.host/api/v2/x" becomes
     * "&lt;base&gt;/api/v2/x"; without it, or for a URL outside /api/, the URL is returned as it is.
     */
    public static String resolve(String url) {
        // The property is read on every call, so setting or clearing it takes effect from the next
        // request.
        String base = System.getProperty(SERVER_PROPERTY);
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        Matcher matcher = API_URL.matcher(url);
        if (!matcher.matches()) {
            return url;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + matcher.group(1);
    }

    public static void post(String url) {
        post(url, new RequestParams(), null);
    }

    public static void post(String url, RequestParams params) {
        post(url, params, null);
    }

    public static void post(String url, OnSuccessHandler handler) {
        post(url, new RequestParams(), handler);
    }

    public static void post(String url, RequestParams params, OnSuccessHandler handler) {
        String resolvedUrl = resolve(url);
        Log.d(TAG, "post " + resolvedUrl);
        // The call returns before the request is sent. resolvedUrl is also captured by the
        // handler, so a failure logs the URL that was actually used.
        sAsyncClient.post(resolvedUrl, params, createResponseHandler(resolvedUrl, handler));
    }

    public static void postSync(String url, OnSuccessHandler handler) {
        postSync(url, new RequestParams(), handler);
    }

    public static void postSync(String url, RequestParams params, OnSuccessHandler handler) {
        String resolvedUrl = resolve(url);
        Log.d(TAG, "postSync " + resolvedUrl);
        // SyncHttpClient switches the response handler to synchronous mode, so the callback runs
        // on this thread before the call returns.
        sSyncClient.post(resolvedUrl, params, createResponseHandler(resolvedUrl, handler));
    }

    /**
     * Bound to the main looper, so asynchronous answers reach the handler on the UI thread
     * whichever thread made the request.
     */
    private static AsyncHttpResponseHandler createResponseHandler(final String url, final OnSuccessHandler handler) {
        return new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String content = TextHttpResponseHandler.getResponseString(responseBody, getCharset());
                // A response without a body gives null here; it is turned into an empty string so
                // a handler never receives null.
                if (content == null) {
                    content = "";
                }
                // The overloads without a handler pass null, so in that case the body is decoded
                // and then dropped.
                if (handler != null) {
                    handler.onSuccess(content);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, "Request to " + url + " failed, status " + statusCode + ": "
                        + (error == null ? "" : error.toString()));
            }
        };
    }
}

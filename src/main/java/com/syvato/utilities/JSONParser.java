/*
 * Turns a JSON response into a list of maps, one per object, each holding the string values of the
 * requested tags. getHashMapsFromUrl fetches the text and hands it to getHashMapsFromString. Text
 * that does not parse leaves an empty object, which ends in an empty list. A non-empty "errors"
 * array is reported entry by entry and also gives an empty list. Otherwise the named tag is read
 * as an array of objects, or as a single object that becomes one map.
 */
package com.syvato.utilities;

import android.app.Activity;
import android.util.Log;

import com.syvato.Const;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * act is used only to show server errors as toasts; with null they are logged.
     */
    public static List<HashMap<String, String>> getHashMapsFromUrl(Activity act,
                                                                   String url, String jsonArrayTag, String[] jsonTags) {
        String content = Utilities.getStringFromUrl(url);
        Log.i("context", content);
        return getHashMapsFromString(act, content, jsonArrayTag, jsonTags);
    }

    public static List<HashMap<String, String>> getHashMapsFromString(
            Activity act, String content, String jsonArrayTag,
            String[] jsonTags) {

        List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        JSONArray JResult = null;
        // Starts as an empty object so failed parsing leaves lookups that throw JSONException,
        // which the catches below absorb.
        JSONObject json = new JSONObject();
        boolean isJObject = false;

        try {
            json = new JSONObject(content);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }

        try {
            // No "errors" key throws here; it is logged and parsing continues.
            JSONArray JErrors = json.getJSONArray("errors");
            if (!JErrors.toString().equalsIgnoreCase("[]")) {
                Log.e("Errors from server", JErrors.toString());
                for (int i = 0; i < JErrors.length(); i++) {
                    JSONObject JError = JErrors.getJSONObject(i);
                    // An error entry missing either tag throws and skips the early return, so
                    // parsing goes on to the results.
                    com.syvato.entities.Error error = new com.syvato.entities.Error(JError.getString(Const.ERRORS_TAGS[0]), JError.getString(Const.ERRORS_TAGS[1]));
                    if (act != null) {
                        error.showToToast(act);
                    } else {
                        error.showToLog();
                    }
                }
                return new ArrayList<HashMap<String, String>>();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {

            // The tag may hold either an array or a single object
            try {
                // Throws if the tag is absent or not an array; either case tries the single-object
                // path.
                JResult = json.getJSONArray(jsonArrayTag);
            } catch (Exception e) {
                isJObject = true;
            }
            if (isJObject) {
                // Here a missing tag throws and nothing is added, so the result stays empty; the
                // array path below instead keeps the object without that key.
                JSONObject c = json.getJSONObject(jsonArrayTag);
                HashMap<String, String> s = new HashMap<String, String>();
                for (String tag : jsonTags) {
                    s.put(tag, c.getString(tag));
                }
                result.add(s);
            } else {
                for (int i = 0; i < JResult.length(); i++) {
                    JSONObject c = JResult.getJSONObject(i);
                    HashMap<String, String> tempObj = new HashMap<String, String>();
                    for (String tag : jsonTags) {
                        try {
                            // A missing tag leaves that key out of the map; the object is still
                            // added.
                            tempObj.put(tag, c.getString(tag));
                        } catch (Exception ex) {
                            Log.w("No values in JSON", ex.toString());
                        }
                    }
                    result.add(tempObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}

/*
 * Finds which Facebook friends of the cached session have accounts on the app server and passes
 * them to a callback. The friends list becomes two query strings, one of ids and one of
 * URL-encoded names, and both are posted to the server's member search. Each response adds its
 * weight to every returned user in one shared score map. A static counter of finished searches,
 * reset before the two posts, decides when both have answered; low scores are then filtered out
 * and the callback gets the rest.
 */
package com.syvato.utilities;

import android.content.Context;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.syvato.Const;
import com.syvato.YgHttpClient;
import com.syvato.entities.User;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FbHelper {

    /**
     * Gets the matched users once both searches have answered, or an empty list if building the
     * queries fails.
     */
    public interface FbFriendsCallback {
        public void onCompleted(List<User> users);
    }

    /**
     * Each id hit adds 2 * 2 + 1 = 5 to a user's score and each name hit adds 2. A user found by
     * both scores 7. The final filter drops scores of 2 and below, so a name hit alone is not
     * trusted.
     */
    private static final int COUNT_OF_FB_SEARCH_QUERY = 2;
    private static final int MINIMAL_INDEX_OF_TRUST = 2;

    /**
     * Search responses handled since the last reset; static, so every call shares it.
     */
    private static int mSuccessRequestForFb;

    public static void makeRequestForFbFriends(Context context, final FbFriendsCallback callback) {
        Request request = Request.newMyFriendsRequest(Session.openActiveSessionFromCache(context),
                new Request.GraphUserListCallback() {

                    @Override
                    public void onCompleted(List<GraphUser> users, Response response) {
                        try {
                            // Each friend appends "q[i]=value&" to both strings, so two friends
                            // give "?q[0]=a&q[1]=b&".
                            String idParams = "?", lastnameParams = "?";
                            int i = 0;
                            for (GraphUser guser : users) {
                                idParams += "q[" + i + "]=" + guser.getId() + "&";
                                // i advances only here, after the id entry used it, so a friend's
                                // id and name share one index.
                                lastnameParams += "q[" + i++ + "]=" + URLEncoder.encode(guser.getName(), "UTF-8") + "&";
                            }
                            // Cuts the trailing "&"; with no friends the string is just "?" and
                            // becomes empty. A null list throws in the loop and ends in the catch
                            // below.
                            String searchIdParams = (String) idParams.subSequence(0, idParams.length() - 1);
                            String searchLastnameParams = (String) lastnameParams.subSequence(0, lastnameParams.length() - 1);

                            mSuccessRequestForFb = 0;

                            HashMap<User, Integer> searchMap = new HashMap<>();

                            // A match by id alone is trusted; a match by name needs confirmation
                            searchRequestToYgServer(searchIdParams, MINIMAL_INDEX_OF_TRUST * COUNT_OF_FB_SEARCH_QUERY + 1, searchMap, callback);
                            searchRequestToYgServer(searchLastnameParams, MINIMAL_INDEX_OF_TRUST, searchMap, callback);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // No friends list or no query: the caller still gets an answer.
                            callback.onCompleted(new ArrayList<User>());
                        }
                    }

                }
        );
        request.executeAsync();
    }

    /**
     * Posts one search and merges its users into map with the given weight. Only a success handler
     * is passed, so the counter, and with it the callback, advances only on successful responses.
     */
    private static void searchRequestToYgServer(final String uri, final int weight, final HashMap<User, Integer> map, final FbFriendsCallback callback) {
        YgHttpClient.post("https://www.app-host.example/api/v2/members/search_account/" + uri, new YgHttpClient.OnSuccessHandler() {

            @Override
            public void onSuccess(String result) {
                List<HashMap<String, String>> listOfUser = JSONParser.getHashMapsFromString(null, result, "results", Const.USER_TAGS);

                for (HashMap<String, String> obj : listOfUser) {
                    User user = new User(obj, User.LoginProvider.Undefined);
                    // A user found by both searches is one key only if User's equals and hashCode
                    // treat the two parsed copies as equal.
                    if (map.containsKey(user)) {
                        map.put(user, map.get(user) + weight);
                    } else {
                        map.put(user, weight);
                    }
                }
                mSuccessRequestForFb++;
                if (mSuccessRequestForFb >= COUNT_OF_FB_SEARCH_QUERY) {
                    // The iterator's remove is used because removing through the map while looping
                    // over its key set would throw.
                    for(Iterator<User> keys = map.keySet().iterator(); keys.hasNext(); ) {
                        // A user seen only by name scores 2 and is removed; one seen by id scores
                        // 5 or 7 and stays.
                        if(map.get(keys.next()) <= MINIMAL_INDEX_OF_TRUST) {
                            keys.remove();
                        }
                    }
                    callback.onCompleted(new ArrayList<>(map.keySet()));
                }
            }

        });
    }
}

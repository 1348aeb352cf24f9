/*
 * Loads one page of users into an adapter and keeps loading later pages as the list view scrolls.
 * The constructor adds the page parameter to the URL and at once replaces the list's scroll
 * listener with one that starts the next page's task near the end of the list. That listener stays
 * idle until this task's onPostExecute enables it, and a short page removes the listener. Without
 * a list view a single page is loaded and paging never starts.
 */
package com.syvato.utilities;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syvato.Const;
import com.syvato.entities.User;

import java.util.HashMap;
import java.util.List;

public class GetUsersTask extends AsyncTask<Void, User, Void> {

    private static final String LOG_TAG = "GetImageTask";
    private final ArrayAdapter<User> mAdapter;
    private final String mUrl;
    private boolean mAllItemAdd;
    private boolean mLastPage;
    private ListView mListView;
    private int mCurrentPage;

    public GetUsersTask(final Activity activity, final String url, final ArrayAdapter<User> adapter, final ListView listView, int currentPage) {
        mAllItemAdd = false;
        // "a?x=1" at page 3 becomes "a?x=1&page=3"; "a" becomes "a?page=3".
        if (url.contains("?")) {
            this.mUrl = url + "&page=" + currentPage;
        } else {
            this.mUrl = url + "?page=" + currentPage;
        }
        this.mAdapter = adapter;
        this.mListView = listView;
        this.mCurrentPage = currentPage;
        if (listView != null) {
            // Set while the task is built, so a new task's listener is in place before its page
            // arrives; the new task is given the original url, so page parameters never pile up.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (mAllItemAdd) {
                        int lastItem = firstVisibleItem + visibleItemCount;
                        // With totalItemCount 20, firstVisibleItem 10 and visibleItemCount 3,
                        // lastItem 13 is above 12, so the next page starts.
                        if (lastItem > totalItemCount - 8) {
                            mCurrentPage++;
                            // Cleared before the new task starts so further scroll events on this
                            // listener start nothing more.
                            mAllItemAdd = false;
                            new GetUsersTask(activity, url, adapter, listView, mCurrentPage)
                                    .execute();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<HashMap<String, String>> listOfUser = JSONParser.getHashMapsFromUrl(
                null, mUrl, "results", Const.USER_TAGS);

        for (HashMap<String, String> user : listOfUser) {
            Log.i("userMap", user.toString());
            publishProgress(new User(user, User.LoginProvider.Undefined));
        }
        // Fewer than 20 users means the last page, so onPostExecute stops paging.
        if (listOfUser.size() < 20 && mListView != null) {
            mLastPage = true;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(User... item) {
        this.mAdapter.add(item[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.d(LOG_TAG, "GetUsersTask successful");
        if (mLastPage) {
            // Removing the listener ends paging for this list.
            mListView.setOnScrollListener(null);
        } else if (mListView != null) {
            mAllItemAdd = true;
        }
    }
}

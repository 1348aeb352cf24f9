/*
 * Loads one page of photos into an adapter and chains further pages as the list is scrolled. Each
 * task fetches page mCurrentPage, optionally clears the adapter first, and publishes each photo.
 * When it ends it toggles the given views and, unless the page was short, installs a scroll
 * listener that forwards to the caller's listener and starts the next page's task near the end of
 * the list. Follow-up tasks get no views to toggle and never clear, so pages accumulate in order.
 */
package com.syvato.utilities;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.syvato.Const;
import com.syvato.entities.Photo;

import java.util.HashMap;
import java.util.List;

public class GetPagingImagesTask extends AsyncTask<Void, Photo, Void> {

    private final ArrayAdapter<Photo> mAdapter;
    private final List<View> mToSetVisible;
    private final List<View> mToSetInvisible;
    private AbsListView mListView;
    private final AbsListView.OnScrollListener mOnScroll;
    private final String mUrl;
    private final boolean mNeedClear;
    /**
     * Set true when a page ends with more to come; the listener sets it false when it starts the
     * next task, so each page starts at most one further load.
     */
    private boolean mAllItemAdd;
    private boolean mLastPage;
    private int mCurrentPage;
    /**
     * lastItem that last started a load, so repeated scroll events at the same position start
     * nothing more.
     */
    private int mPreLast;

    /**
     * The view lists may be null; listView is used to post the clear when needClear is set.
     */
    public GetPagingImagesTask(String url, ArrayAdapter<Photo> adapter, AbsListView listView, List<View> toSetVisible, List<View> toSetInvisible, int currentPage, AbsListView.OnScrollListener onScroll, boolean needClear) {
        mAdapter = adapter;
        this.mToSetVisible = toSetVisible;
        this.mToSetInvisible = toSetInvisible;
        this.mListView = listView;
        this.mUrl = url;
        this.mAllItemAdd = false;
        this.mCurrentPage = currentPage;
        this.mOnScroll = onScroll;
        this.mNeedClear = needClear;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // "?page=" is appended as is: url "x" at page 2 requests "x?page=2".
        final List<HashMap<String, String>> listOfPhoto = JSONParser
                .getHashMapsFromUrl(null, mUrl + "?page=" + this.mCurrentPage, "results", Const.PHOTO_TAGS);
        if (this.mNeedClear) {
            // Posted to the UI thread because the adapter may only change there; queued ahead of
            // the photos published below.
            this.mListView.post(new Runnable() {

                @Override
                public void run() {
                    mAdapter.clear();
                }
            });
        }

        for (HashMap<String, String> photoObj : listOfPhoto) {
            publishProgress(new Photo(mAdapter.getContext(), photoObj));
        }
        // Fewer than 20 items means the last page: onPostExecute then leaves only the caller's
        // listener on the list view.
        if (listOfPhoto.size() < 20) {
            this.mLastPage = true;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Photo... item) {
        mAdapter.add(item[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        changeVisibility();
        // The caller's listener replaces the paging one, so no later page is requested.
        if (this.mLastPage) {
            this.mListView.setOnScrollListener(mOnScroll);
        } else if (this.mListView != null) {
            this.mAllItemAdd = true;
            this.mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (mOnScroll != null) {
                        mOnScroll.onScrollStateChanged(view, scrollState);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (mOnScroll != null) {
                        mOnScroll.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                    if (mAllItemAdd) {
                        int lastItem = firstVisibleItem + visibleItemCount;
                        // With firstVisibleItem 10, visibleItemCount 8 and totalItemCount 20,
                        // lastItem is 18, which reaches 17, so page mCurrentPage + 1 loads.
                        if (lastItem >= totalItemCount - 3 && mPreLast != lastItem) {
                            mPreLast = lastItem;
                            mCurrentPage++;
                            // The new task shares adapter, list view and listener; its own
                            // onPostExecute replaces this listener.
                            new GetPagingImagesTask(mUrl, mAdapter, mListView, null, null, mCurrentPage, mOnScroll, false).execute();
                            mAllItemAdd = false;
                        }
                    }

                }
            });
        }
    }

    /**
     * Views in the second list are set to GONE, not INVISIBLE, so they give up their space.
     */
    private void changeVisibility() {
        if (mToSetVisible != null) {
            for (View view : mToSetVisible) {
                view.setVisibility(View.VISIBLE);
            }
        }
        if (mToSetInvisible != null) {
            for (View view : mToSetInvisible) {
                view.setVisibility(View.GONE);
            }
        }
    }
}

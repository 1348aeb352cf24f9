/*
 * Records a list view and a banner view for one adapter item once scrolling stops and the list
 * stays at the same position for about a second. Each idle event starts a worker thread that
 * sleeps, checks the scroll state and position again, and then writes both events. All such
 * threads share one database helper and lock on it while writing. close() closes that helper.
 */
package com.syvato.analytics;

import android.content.Context;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.syvato.entities.Photo;

public class StatisticOnScrollListener implements AbsListView.OnScrollListener {

    private final StatisticsDBHelper mDb;
    private final ArrayAdapter<Photo> mAdapter;
    private int mCurrentScrollState;

    public StatisticOnScrollListener(Context context, ArrayAdapter<Photo> adapter) {
        this.mDb = new StatisticsDBHelper(context);
        this.mAdapter = adapter;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.mCurrentScrollState = scrollState;

        // First visible position 3 gives adapter item 2. Position 0 gives -1, which the check
        // below skips, so nothing is recorded.
        final int firstViewedItem = view.getFirstVisiblePosition() - 1;

        if (firstViewedItem >= 0 && scrollState == SCROLL_STATE_IDLE) {
            Thread eventThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Both values are read again after the sleep, so a list that moved on within
                    // that second records nothing.
                    if (mCurrentScrollState == SCROLL_STATE_IDLE && firstViewedItem == view.getFirstVisiblePosition() - 1) {
                        // The listener's threads share one helper, so they take turns on it.
                        synchronized (mDb){
                            try {
                                // The list event is counted only when the helper finds it unique,
                                // that is, a first view or one at least five minutes after the
                                // last counted one. The banner event on the next line is always
                                // counted.
                                mDb.sendPhotoEventToDB(mAdapter.getContext(), mAdapter.getItem(firstViewedItem).getId(), StatisticsDBHelper.TypeOfPhotoView.ListView);
                                mDb.sendPhotoEventToDB(mAdapter.getContext(), mAdapter.getItem(firstViewedItem).getId(), StatisticsDBHelper.TypeOfPhotoView.BannerView);
                            } catch (Exception e) {
                                Log.e("sendPhotoEventToDB", e.toString());
                            }

                        }



                    }

                }
            }, "SendStatisticEvent to DB Thread");
            eventThread.start();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    public void close(){
        mDb.close();
    }
}

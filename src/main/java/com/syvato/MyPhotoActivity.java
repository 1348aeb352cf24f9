/*
 * Shows the signed-in member's own photos in a grid with pull to refresh. After the views are
 * bound, the grid gets a PhotoGridAdapter and a GetDataTask starts at once. Its background step
 * checks the network, reads the member id from shared preferences, and posts a GetPagingImagesTask
 * to the UI thread, handing it the adapter, the grid and the views to show and hide.
 * mRefreshingNow guards against overlapping loads, and GetDataTask's onPostExecute clears it. When
 * a load fails, the refresh state is reset and one retry is made, limited by mRetried.
 */
package com.syvato;

import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.syvato.adapters.PhotoGridAdapter;
import com.syvato.entities.User;
import com.syvato.photo.PhotoHelper;
import com.syvato.utilities.GetPagingImagesTask;
import com.syvato.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.my_photo_grid)
public class MyPhotoActivity extends YgActivity implements View.OnClickListener {
    @ViewById(R.id.gridListView)
    GridView mGridView;
    private   PhotoGridAdapter mAdapter;
    @ViewById(R.id.photoRefresh)
    SwipeRefreshLayout mSwipeRefreshLayout;
    private   GetDataTask mReloadTask;
    /**
     * Starts true, so a pull to refresh during the first load (started in init) returns early.
     */
    private   boolean mRefreshingNow = true;
    /**
     * Set once a failed load has been retried; a pull to refresh clears it.
     */
    private   boolean mRetried;
    /**
     * Both lists are handed to GetPagingImagesTask: this one holds the grid layout, the other
     * holds the progress bar.
     */
    private   List<View> mListToSetVisible;
    private   List<View> mListToSetInvisible;
    @ViewById(R.id.gridWait)
    View mProgressBar;

    @AfterViews
    void init(){
        this.createActionBar();
        this.createSlidingMenu();
        this.setPressedButtonInMenu(R.id.mMyPhotosBtn);

        mAdapter = new PhotoGridAdapter(this,R.layout.my_photo_grid,false);
        mGridView.setAdapter(mAdapter);

        mListToSetVisible = new ArrayList<View>();
        mListToSetVisible.add(findViewById(R.id.photoGridLayout));
        mListToSetInvisible = new ArrayList<View>() ;
        mListToSetInvisible.add(mProgressBar);

        // Configure the pull to refresh
        mSwipeRefreshLayout.setColorScheme(R.color.blue, R.color.gray, android.R.color.black,
                android.R.color.white);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(mRefreshingNow) return;
                mRefreshingNow = true;
                // A user pull gives the next failure a fresh retry, even if an earlier failure
                // already used its retry.
                mRetried = false;
                mSwipeRefreshLayout.setRefreshing(true);

                mReloadTask = new GetDataTask() ;
                mReloadTask.execute((Void) null, (Void) null, (Void) null);
            }
        });
        // Initial load; mRefreshingNow is already true from its initializer, so pulls wait for
        // this task's onPostExecute.
        mReloadTask = new GetDataTask() ;
        mReloadTask.execute((Void) null, (Void) null, (Void) null);
    }
    /**
     * Runs on GetDataTask's background thread, so every view change and task start is posted with
     * runOnUiThread. The paging task always starts at page 1, with no scroll listener, and passes
     * needClear on.
     */
    private void LoadingPhotos(final boolean needClear) {
        try{
           if(Utilities.isNetworkAvailable(this.getApplicationContext()))  {
               final String currentUserId = User.getFromSharedPreferences(getApplicationContext()).getId();
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       // The member id appears twice in the request path, read once before the
                       // runnable is posted.
                       GetPagingImagesTask task = new GetPagingImagesTask("https://www.photoshare.example/api/v2/photos/member_id/"+currentUserId+"/" +
                               "member_id/"+currentUserId,
                               mAdapter, mGridView,mListToSetVisible,mListToSetInvisible, 1, null, needClear);
                       task.execute();
                   }
               });
            }
            else{

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.eNetworkNotAvalibale),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        catch (final Exception ex){
            // Any exception resets the refresh state and starts a fresh GetDataTask once; a failure
            // that repeats then waits for a pull to refresh.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mRefreshingNow = false;
                    Log.e("ReloadPhotos", ex.toString());
                    // cancel(false) does not interrupt; this task is usually the one whose
                    // doInBackground is still running this method.
                    mReloadTask.cancel(false);
                    if (mRetried) return;
                    mRetried = true;
                    mReloadTask = new GetDataTask();
                    mReloadTask.execute((Void) null, (Void) null, (Void) null, (Void) null);
                }
            });
        }
    }
    @Override
    protected void onResume() {
        // A member who has logged out closes this screen; otherwise the grid is only redrawn, not
        // reloaded.
        super.onResume();
        if(!User.isLogin(getApplicationContext()))
        {
            finish();
        }
        else {
            mGridView.invalidate();
        }
    }

    @Click(R.id.btnMakePhoto)
    void makePhoto() {
        PhotoHelper.onMakePhotoClick(this);
    }
    // Generate all images and other elements.
    protected class GetDataTask extends AsyncTask<Void, Void, Void> {

        public GetDataTask() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Always clears the grid before loading, for the first load, pulls and retries alike.
            LoadingPhotos(true);
            return null;
        }

        /**
         * Runs on the UI thread once LoadingPhotos returns, which is after the paging task is
         * posted, not after its images arrive.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mSwipeRefreshLayout.setRefreshing(false);
            mRefreshingNow = false;

        }
    }
}

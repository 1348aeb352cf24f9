/*
 * Shows the main photo feed as a list, with pull to refresh, a bottom panel that changes with
 * login state, and comment data refreshed when a child screen returns. The feed request includes
 * the member id when logged in, and it is rebuilt in onCreate and in every onResume, so a login
 * change is picked up. GetDataTask runs LoadingPhotos in the background, and that method posts a
 * GetPagingImagesTask with the adapter, the list, the views to toggle and the statistics scroll
 * listener. With no network, mNeedReload makes the next onResume reload. A failure resets the
 * refresh state and retries once. The static needGoTop is shared by every instance and decides
 * whether a resume scrolls back to the top.
 */
package com.syvato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.syvato.adapters.PhotoListAdapter;
import com.syvato.analytics.StatisticOnScrollListener;
import com.syvato.entities.Photo;
import com.syvato.entities.User;
import com.syvato.photo.PhotoHelper;
import com.syvato.utilities.GetPagingImagesTask;
import com.syvato.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class PhotoListActivity extends YgActivity implements View.OnClickListener {
    /**
     * Latest load task; replaced by each new load, retry or reload.
     */
    protected     GetDataTask mReloadTask ;
    private       PhotoListAdapter mAdapter;
    private       ListView mListWithPhoto;
    private       SwipeRefreshLayout mSwipeRefreshLayout ;
    private       List<View> mListToSetVisible;
    private       List<View> mListToSetInvisible;
    protected     String mUrlWithPhoto;
    /**
     * Set when a load found no network; the next onResume clears it and starts a new load.
     */
    protected     boolean mNeedReload = false ;
    private       boolean mRefreshingNow = true;
    /**
     * Set once a failed load has been retried; a pull to refresh clears it.
     */
    private       boolean mRetried;
    // Status go top or no
    private static boolean needGoTop = true;
    // Statistic object for on scroll listener
    private StatisticOnScrollListener mStatisticOnScrollListener;


    /**
     * Static, so it affects the next onResume of any instance. Passing false skips one scroll to
     * the top, and that onResume sets the flag back to true.
     */
    public static void scrollToTheTop(boolean goTop)
    {
        needGoTop = goTop;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.photo_list);

        this.createActionBar();
        this.createSlidingMenu();
        this.setPressedButtonInMenu(R.id.mPhotosBtn);

        mAdapter = new PhotoListAdapter(this);
        mListWithPhoto = (ListView)findViewById(R.id.photo_list);
        mListWithPhoto.setAdapter(mAdapter);

        mListToSetVisible = new ArrayList<View>();
        mListToSetVisible.add(findViewById(R.id.photoListLayout));
        mListToSetInvisible = new ArrayList<View>() ;
        mListToSetInvisible.add(findViewById(R.id.listWait));

        if(User.isLogin(getApplicationContext()))
            mUrlWithPhoto = "https://www.photoshare.example/api/v2/photos/recent/45/member_id/" +
                    User.getFromSharedPreferences(getApplicationContext()).getId();
        else
            mUrlWithPhoto = "https://www.photoshare.example/api/v2/photos/recent/45/";

        bottomPanelTuning();

        // The first load starts before mSwipeRefreshLayout is found, but onPostExecute and the
        // posted runnables run on the UI thread only after onCreate returns, when it is set.
        mReloadTask = new GetDataTask(true);
        mReloadTask.execute((Void) null, (Void) null, (Void) null);
        // Configure the pull to refresh
         mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.photoRefresh);
        mSwipeRefreshLayout.setColorScheme(R.color.blue, R.color.gray, android.R.color.black,
                android.R.color.white);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(mRefreshingNow) return;
                mRefreshingNow = true;
                mRetried = false;
                mSwipeRefreshLayout.setRefreshing(true);

                mReloadTask = new GetDataTask(true);
                mReloadTask.execute((Void) null, (Void) null, (Void) null);
            }
        });
        findViewById(R.id.pSendStatToServer).setOnClickListener(this);

        // Made after the first task starts; LoadingPhotos reads it inside a posted runnable, which
        // runs after onCreate has set it.
        mStatisticOnScrollListener = new StatisticOnScrollListener(getApplicationContext(), mAdapter);

    }
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK && requestCode == 2523){
            try {
            Photo photo = mAdapter.getItemById(data.getStringExtra("photo_id"));
                photo.mCommentsCount = data.getIntExtra("comment_count", 0);
                photo.mCommentByMe = data.getBooleanExtra("commented_by_me", false);

                mAdapter.notifyDataSetChanged();

            }
            catch (Exception ex){
                Log.e("onActivityResult", "Can't change comments data");
            }
        }
    }
    /**
     * Runs on GetDataTask's background thread, so view changes, the toast and starting the paging
     * task are all posted to the UI thread. Loading starts at page 1.
     */
    private void LoadingPhotos(final boolean needClear) {
        try{
           if(Utilities.isNetworkAvailable(this.getApplicationContext())) {
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       GetPagingImagesTask task = new GetPagingImagesTask(mUrlWithPhoto,
                                                                            mAdapter, mListWithPhoto,
                                                                            mListToSetVisible, mListToSetInvisible,
                                                                            1,
                                                                            mStatisticOnScrollListener,
                                                                              needClear);
                       task.execute();
                   }
               });

            }

            else{
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       // Deferred: the list is reloaded on the next resume instead of now.
                       mNeedReload = true;
                       Toast.makeText(getApplicationContext(),
                               getResources().getString(R.string.eNetworkNotAvalibale),
                               Toast.LENGTH_LONG).show();
                   }
               });
            }
        }
        catch (final Exception ex){
            // Resets the refresh state and starts a new GetDataTask once; a failure that repeats
            // then waits for a pull to refresh.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mRefreshingNow = false;
                    Log.e("ReloadPhotos", ex.toString());
                    // cancel(false) does not interrupt the running task, which is usually the one
                    // still inside this method.
                    mReloadTask.cancel(false);
                    if (mRetried) return;
                    mRetried = true;
                    mReloadTask = new GetDataTask(true);
                    mReloadTask.execute((Void) null, (Void) null, (Void) null, (Void) null);
                }
            });
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Every resume fetches the notification count again and redraws the counter when it
        // arrives.
        YgSettings.getInstance(getApplicationContext())
                .refreshNotificationCountFromServer(getApplicationContext(), new YgSettings.RefreshCounterHandler() {
                    @Override
                    public void onSuccess(final int count) {
                        refreshNotificationCounterUi();
                    }

                }, false);

        if(User.isLogin(getApplicationContext()))
            mUrlWithPhoto = "https://www.photoshare.example/api/v2/photos/recent/45/member_id/" +
                    User.getFromSharedPreferences(getApplicationContext()).getId();
        else
            mUrlWithPhoto = "https://www.photoshare.example/api/v2/photos/recent/45/";

        // A pending reload takes precedence over scrolling. Otherwise the scroll to the top is
        // posted to the list so it runs after layout; when needGoTop is false, it is only reset,
        // so the skip lasts one resume.
        if(mNeedReload) {
            mNeedReload = false;
            mReloadTask = new GetDataTask(true);
            mReloadTask.execute((Void) null, (Void) null, (Void) null);
        }
        else if(needGoTop)
        {
            mListWithPhoto.post(new Runnable() {
                @Override
                public void run() {
                    mListWithPhoto.setSelection(0);
                }
            });
        }
        else{
            needGoTop = true;
        }
        //Configure bottom panel
        bottomPanelTuning();
        // Redraws rows, for example after onActivityResult changed comment data.
        mAdapter.notifyDataSetChanged();


    }

    @Override
    public void onClick(View v) {
        // The parent class gets every click first; this switch then handles the camera, sign up
        // and login buttons.
        super.onClick(v);

        switch (v.getId()) {
            /*
            * Calling camera for make photo*/
            case R.id.btnMakePhoto:
                PhotoHelper.onMakePhotoClick(this);
                break;
            case R.id.pSignUp:
                Intent intent = new Intent(getApplicationContext(), SingUpActivity_.class);
                startActivity(intent);
                break ;
            case R.id.pLogin:
                intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                break ;


        }
    }
    /**
     * Tuning the bottom panel
      */
    private void bottomPanelTuning(){
        // Logged-in members get the camera button, others get login and sign up. INVISIBLE hides
        // the unused buttons and keeps their layout space.
        if (User.isLogin(getApplicationContext())) {
            findViewById(R.id.pLogin).setVisibility(View.INVISIBLE);
            findViewById(R.id.pSignUp).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnMakePhoto).setVisibility(View.VISIBLE);
            findViewById(R.id.btnMakePhoto).setOnClickListener(this);
        } else {
            findViewById(R.id.pLogin).setVisibility(View.VISIBLE);
            findViewById(R.id.pSignUp).setVisibility(View.VISIBLE);
            findViewById(R.id.btnMakePhoto).setVisibility(View.INVISIBLE);
            findViewById(R.id.pLogin).setOnClickListener(this);
            findViewById(R.id.pSignUp).setOnClickListener(this);

        }
    }
    //Override on back pressed
    @Override
    public void onBackPressed() {
        // If the sliding menu is open, back closes it. Otherwise a dialog asks to quit, and yes
        // finishes the screen and ends the process.
        if (mMenu.isMenuShowing()) {
            mMenu.showContent();

        } else {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.quit)
                    .setMessage(R.string.quit_realy)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PhotoListActivity.this.finish();
                            System.exit(0);
                        }

                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Closes the statistics scroll listener created in onCreate.
        mStatisticOnScrollListener.close();
    }
    //Generate all images and other elements.
    protected class GetDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * Passed to GetPagingImagesTask; every caller here passes true.
         */
        private final boolean needClear;

        public GetDataTask(final boolean needClear)
        {
            this.needClear = needClear;
        }
        @Override
        protected Void doInBackground(Void... params) {
            LoadingPhotos(needClear);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the UI thread once LoadingPhotos returns, after the paging task is posted,
            // and allows the next pull to refresh.
            mSwipeRefreshLayout.setRefreshing(false);
            mRefreshingNow = false;

        }
    }

}

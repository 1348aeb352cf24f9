/*
 * Shows a full-screen, swipeable gallery of photos whose URLs and ids arrive as intent extras.
 * onCreate builds two parallel lists from those extras, hides the action and status bars, and
 * points the pager at the start position. When statistics are on, each photo shown is recorded
 * through StatisticsDBHelper: the start photo on first creation, then every page selected by a
 * swipe. The helper is closed in onDestroy. mOldPhotoPosition tracks the last selected page and
 * survives recreation through the saved state.
 */
package com.syvato;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.syvato.analytics.StatisticsDBHelper;

import java.util.ArrayList;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

/*
* Activity to show full screen photo in gallery view
* */

public class PhotoFullActivity extends YgActivity {
    /**
     * A missing count extra means one photo, and a missing position means the first.
     */
    public  static final String PHOTO_COUNT_EXTRA = "photo_count" ;
    public  static final String PHOTO_POSITION_EXTRA = "photo_position" ;
    private static final String NEW_PHOTO_PAGE = "new_photo_page";
    private static final int countOfPageWithoutAds = 4 ;
    public  static final String NEED_STATISTICS_EXTRA = "need_statistics" ;
    /**
     * Index i in this list and in mPhotosIds refers to the same photo, which is also page i of the
     * pager.
     */
    private final List<String> mImageUrls = new ArrayList<String>();
    private final List<String> mPhotosIds = new ArrayList<String>();
    private final StatisticsDBHelper mStatisticsDb =
            new StatisticsDBHelper(this);
    private GalleryViewPager mViewPager;
    /**
     * Last selected page; 0 on first creation, restored from NEW_PHOTO_PAGE after recreation.
     */
    private int mOldPhotoPosition ;
    private boolean mNeedStatistics ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_list);
        getActionBar().hide();

        // Get count of image
        Intent intent = getIntent();
        int count = intent.getIntExtra(PHOTO_COUNT_EXTRA, 1);
        int position = intent.getIntExtra(PHOTO_POSITION_EXTRA, 0);
        mNeedStatistics = intent.getBooleanExtra(NEED_STATISTICS_EXTRA, false);


        // Example: a count of 3 reads the URLs under keys "0", "1", "2" and the ids under "0id",
        // "1id", "2id"; a missing key adds null.
        for (int i = 0; i < count; ++i) {
            mImageUrls.add(getIntent().getStringExtra(String.valueOf(i)));
            mPhotosIds.add(getIntent().getStringExtra(String.valueOf(i)+"id"));
        }
        if(savedInstanceState != null){
            mOldPhotoPosition = savedInstanceState.getInt(NEW_PHOTO_PAGE);
        }

        // Below API 16 fullscreen is set with a window flag; from 16 on it is set with a system UI
        // flag on the decor view.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(this, mImageUrls);

        mViewPager = (GalleryViewPager)findViewById(R.id.viewer);
        // Keeps three pages on each side of the current one alive and puts a 100 pixel gap between
        // pages.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setPageMargin(100);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(position);
        // position must be below count, or get throws IndexOutOfBoundsException. Each viewed photo
        // is recorded twice, once as ListView and once as GalleryView. A screen rebuilt from saved
        // state, after a rotation, shows the page it had and records nothing again.
        if(mNeedStatistics && savedInstanceState == null) {
            mStatisticsDb.sendPhotoEventToDB(getApplicationContext(), mPhotosIds.get(position),
                    StatisticsDBHelper.TypeOfPhotoView.ListView);
            mStatisticsDb.sendPhotoEventToDB(getApplicationContext(), mPhotosIds.get(position),
                    StatisticsDBHelper.TypeOfPhotoView.GalleryView);
        }
        mViewPager.setOnPageChangeListener(onSwipeToNewPhotoHandler());
    }
    /**
     * Compares with the last page given to refreshNewPhotoPosition: with 2 stored, asking about 2
     * gives false and 3 gives true.
     */
    public boolean isNewPhoto(final int photoPosition){
        return !(mOldPhotoPosition == photoPosition);

    }
    public void refreshNewPhotoPosition(final int photoPosition){
            mOldPhotoPosition =  photoPosition;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Lets a rebuilt screen know which page was last selected.
        savedInstanceState.putInt(NEW_PHOTO_PAGE, mOldPhotoPosition);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(isFinishing()){
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the statistics helper created together with this activity.
        mStatisticsDb.close();
    }

    /*
    * Handler to on change page listener
    * */
    private ViewPager.OnPageChangeListener onSwipeToNewPhotoHandler(){
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int photoPosition) {
                    // Records both view types on every selection, including a page the user
                    // returns to; the position is stored whether or not statistics are on.
                    if(mNeedStatistics) {
                        mStatisticsDb.sendPhotoEventToDB(getApplicationContext(), mPhotosIds.get(photoPosition),
                                StatisticsDBHelper.TypeOfPhotoView.ListView);
                        mStatisticsDb.sendPhotoEventToDB(getApplicationContext(), mPhotosIds.get(photoPosition),
                                StatisticsDBHelper.TypeOfPhotoView.GalleryView);
                    }
                refreshNewPhotoPosition(photoPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

}

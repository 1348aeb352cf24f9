/*
 * Presents two pages, Facebook friends and then recommended accounts, in a pager that the action
 * bar drives. AndroidAnnotations generates MotivationToFollowActivity_, which reads the
 * "only_second_page" extra into a field and calls initPages once the views exist. A page-change
 * listener swaps the right-hand action bar button between Next, which moves to the second page,
 * and Done, which closes the screen. With the extra set to "true", the pager opens on the second
 * page and swiping is turned off.
 */
package com.syvato;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.syvato.views.NonSwipeableViewPager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity
public class MotivationToFollowActivity extends YgActivity {
    NextPagerAdapter mViewPagerAdapter;

    /**
     * Kept as a string and read with Boolean.parseBoolean, so only "true" in any letter case
     * counts, and a missing extra means false.
     */
    @Extra(ONLY_SECOND_PAGE)
    String onlySecondPage;

    @ViewById
    NonSwipeableViewPager mViewPager;
    public static final String ONLY_SECOND_PAGE = "only_second_page";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle, R.layout.actitivy_motivation_to_follow);
    }

    @AfterViews
    void initPages() {
        // The right button starts as Next, matching page 0; the listener below keeps it in step
        // with later page changes.
        createActionBar();
        hideActionBarLogo();
        showActionBarTitleText(getResources().getString(R.string.fmFindYourFriends));
        showBackButton();
        showRightActionBarButton(R.string.next, new OnUseListener() {
            @Override
            public void onUse() {
                toSecondPage();
            }
        });

        mViewPagerAdapter = new NextPagerAdapter();
        mViewPager.setAdapter(mViewPagerAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 exist, matching the adapter's count of two, so no default
                // case is needed.
                switch (position) {
                    case 0: {
                        showRightActionBarButton(R.string.next, new OnUseListener() {
                            @Override
                            public void onUse() {
                                toSecondPage();
                            }
                        });
                        break;
                    }
                    case 1: {
                        showRightActionBarButton(R.string.Done, new OnUseListener() {
                            @Override
                            public void onUse() {
                                finish();
                            }
                        });
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The listener is attached before this jump, so a page selection it reports can switch the
        // button to Done. Swiping is disabled, so the friends page cannot be reached.
        if(Boolean.parseBoolean(onlySecondPage)) {
            mViewPager.setViewPagerType(NonSwipeableViewPager.ViewPagerType.NON_SWIPEABLE);
            mViewPager.setCurrentItem(1);
        } else {
            mViewPager.setViewPagerType(NonSwipeableViewPager.ViewPagerType.SWIPEABLE);
        }

    }

    public void toSecondPage() {
        mViewPager.setCurrentItem(1);
    }

    /**
     * Both fragments are created once with the adapter and returned again on every request for
     * their position.
     */
    private class NextPagerAdapter extends FragmentPagerAdapter {
        private Fragment firstPage, secondPage;

        public NextPagerAdapter() {
            // Uses the platform fragment manager, matching the android.app Fragment pages that the
            // v13 pager adapter expects.
            super(getFragmentManager());

            firstPage = new MotivationFollowFriendFragment_();
            secondPage = new MotivationFollowRecommendedFragment_();
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside 0 and 1 would return null, but getCount keeps the pager from
            // asking for one.
            Fragment result = null;
            switch (position) {
                case 0: {
                    result = firstPage;
                    break;
                }
                case 1: {
                    result = secondPage;
                    break;
                }
            }

            return result;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}

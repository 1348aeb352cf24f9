/*
 * Small working replacement of SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), which is not
 * served here. It keeps only what the app calls: it wraps an activity's content, lays a menu over
 * the left of it, opens and closes without animation, opens on a rightward swipe in full-screen
 * touch mode and tells a listener when the menu has closed.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Children, bottom to top: the activity's content, a dimming scrim (a tap on it closes the menu)
 * and the menu holder (the menu followed by its shadow). The scrim and the holder are shown only
 * while the menu is open. The menu's views are descendants of this view, so findViewById on it
 * finds them.
 */
public class SlidingMenu extends FrameLayout {

    /** Touch mode: a swipe anywhere on the content opens the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    /** Slide style: the content view of the activity is wrapped (the only style supported). */
    public static final int SLIDING_CONTENT = 1;

    /** Told each time the menu goes from shown to hidden. */
    public interface OnClosedListener {
        void onClosed();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final FrameLayout mContentFrame;
    private final View mScrim;
    private final LinearLayout mBehind;
    private final FrameLayout mMenuFrame;
    private final View mShadow;
    private final int mTouchSlop;

    private boolean mMenuShowing = false;
    private boolean mSlidingEnabled = true;
    private int mTouchModeAbove = 0;
    private int mBehindOffset = 0;
    private int mShadowWidth = 0;
    private OnClosedListener mOnClosedListener;

    private boolean mTrackingSwipe = false;
    private boolean mSwipeHandled = false;
    private float mDownX;
    private float mDownY;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mContentFrame = new FrameLayout(context);
        addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mScrim = new View(context);
        mScrim.setVisibility(View.GONE);
        mScrim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
        addView(mScrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mBehind = new LinearLayout(context);
        mBehind.setOrientation(LinearLayout.HORIZONTAL);
        mBehind.setVisibility(View.GONE);
        // Touches on the open menu never fall through to the content below.
        mBehind.setClickable(true);
        mMenuFrame = new FrameLayout(context);
        mBehind.addView(mMenuFrame, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        mShadow = new View(context);
        mBehind.addView(mShadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int dimenResId) {
        mShadowWidth = getResources().getDimensionPixelSize(dimenResId);
        updateBehindLayout();
    }

    public void setShadowDrawable(int drawableResId) {
        mShadow.setBackgroundResource(drawableResId);
    }

    /** The width of content left uncovered at the right while the menu is open. */
    public void setBehindOffsetRes(int dimenResId) {
        mBehindOffset = getResources().getDimensionPixelSize(dimenResId);
        updateBehindLayout();
    }

    /** How much the uncovered content is dimmed while the menu is open, 0 (not) to 1 (black). */
    public void setFadeDegree(float degree) {
        // Here the uncovered content gets a fixed dimming while the menu is open; in the library
        // the fade darkens the menu itself as it slides in or out.
        float clamped = Math.max(0f, Math.min(1f, degree));
        mScrim.setBackgroundColor(Color.argb(Math.round(255 * clamped), 0, 0, 0));
    }

    /** Turns the opening / closing swipe on or off; showMenu, showContent and toggle still work. */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    /**
     * Moves the views of the activity's content into this view and puts this view in their place.
     * Call it after the activity's setContentView.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // SLIDING_WINDOW, which the library also accepts, throws here.
        if (slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("Only SLIDING_CONTENT is supported");
        }
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu is already attached to an activity");
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            content.removeViewAt(0);
            if (params != null) {
                mContentFrame.addView(child, params);
            } else {
                mContentFrame.addView(child);
            }
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu from a layout, replacing any earlier one. */
    public void setMenu(int layoutResId) {
        mMenuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, mMenuFrame, true);
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        if (mMenuShowing) {
            return;
        }
        mMenuShowing = true;
        // The menu appears at once over the content; the library slides the content aside to
        // reveal the menu behind it.
        mScrim.setVisibility(View.VISIBLE);
        mBehind.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the menu. When it was open, the closed listener is told afterwards, from the main
     * thread's queue (as the library does once its slide ends), so code that runs right after this
     * call is done before onClosed.
     */
    public void showContent() {
        if (!mMenuShowing) {
            return;
        }
        mMenuShowing = false;
        mBehind.setVisibility(View.GONE);
        mScrim.setVisibility(View.GONE);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnClosedListener != null) {
                    mOnClosedListener.onClosed();
                }
            }
        });
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    /**
     * In full-screen touch mode a mostly horizontal swipe opens (rightward) or closes (leftward)
     * the menu, unless the view under the finger can itself scroll that way.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeEnabled() && trackSwipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Takes the rest of a swipe that already opened or closed the menu.
        if (mSwipeHandled) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mSwipeHandled = false;
            }
            return true;
        }
        if (swipeEnabled()) {
            // A touch no child took still comes here, so a swipe over it is followed too.
            trackSwipe(ev);
            return ev.getActionMasked() == MotionEvent.ACTION_DOWN || mTrackingSwipe || mSwipeHandled;
        }
        return super.onTouchEvent(ev);
    }

    private boolean swipeEnabled() {
        // Only TOUCHMODE_FULLSCREEN enables swiping here; any other mode, including the default 0,
        // turns the swipe off, whereas in the library 0 is margin mode, where a swipe from the
        // left edge opens the menu.
        return mSlidingEnabled && mTouchModeAbove == TOUCHMODE_FULLSCREEN;
    }

    /** Follows a touch; true once a swipe has opened or closed the menu. */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTrackingSwipe = true;
                mSwipeHandled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mTrackingSwipe) {
                    break;
                }
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
                    mTrackingSwipe = false;
                } else if (Math.abs(dx) > 2 * mTouchSlop) {
                    mTrackingSwipe = false;
                    if (dx > 0 && !mMenuShowing
                            && !canScroll(mContentFrame, -1, (int) mDownX, (int) mDownY)) {
                        showMenu();
                        mSwipeHandled = true;
                    } else if (dx < 0 && mMenuShowing) {
                        showContent();
                        mSwipeHandled = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTrackingSwipe = false;
                break;
            default:
                break;
        }
        return mSwipeHandled;
    }

    private void updateBehindLayout() {
        LinearLayout.LayoutParams shadowParams = (LinearLayout.LayoutParams) mShadow.getLayoutParams();
        shadowParams.width = mShadowWidth;
        mShadow.setLayoutParams(shadowParams);
        LayoutParams behindParams = (LayoutParams) mBehind.getLayoutParams();
        behindParams.rightMargin = Math.max(0, mBehindOffset - mShadowWidth);
        mBehind.setLayoutParams(behindParams);
    }

    /** Whether v, or a visible view inside it at (x, y) in v's coordinates, can scroll that way. */
    private static boolean canScroll(View v, int direction, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int px = x + v.getScrollX();
            int py = y + v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE
                        && px >= child.getLeft() && px < child.getRight()
                        && py >= child.getTop() && py < child.getBottom()
                        && canScroll(child, direction, px - child.getLeft(), py - child.getTop())) {
                    return true;
                }
            }
        }
        return v.canScrollHorizontally(direction);
    }
}

/*
 * Turns a SeekBar on its side: measuring and size callbacks swap width and height, drawing rotates
 * the canvas, and touches are mapped from Y to progress by this class instead of the superclass.
 * onTouchEvent calls the caller's listener for start and stop of tracking, and trackTouchEvent
 * sets progress and then calls updateThumb. updateThumb replays onSizeChanged so the superclass
 * places the thumb using the swapped sizes. The listener the caller sets is wrapped so that
 * progress set during a drag reaches it with fromUser true; a plain setProgress from code reports
 * false. The flag mIsDragging, shared by trackTouchEvent and that wrapper, carries this.
 */
package com.syvato.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned a quarter left: the minimum at the bottom, the maximum at the top. It lays out,
 * draws and takes touches vertically; progress set from code needs updateThumb() afterwards to
 * move the thumb.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * The caller's own listener, or null when none is set; onTouchEvent calls it directly and the
     * wrapper forwards to it.
     */
    private OnSeekBarChangeListener mOnSeekBarChangeListener;
    /**
     * True while a drag is being applied, so the listener hears those changes as from the user.
     */
    private boolean mIsDragging = false;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mOnSeekBarChangeListener = listener;
        // A null listener clears the superclass listener as well. Otherwise the wrapper ORs in
        // mIsDragging, so a change made inside trackTouchEvent is reported as from the user.
        super.setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser || mIsDragging);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Hands the superclass the sizes swapped, so it lays the track along the view's height: a
        // view 40 wide and 300 tall is laid out as 300 wide and 40 tall.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped and then swaps the result back, so the view reports a
        // tall, narrow size.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // A point the superclass draws at x ends up at height minus x on screen, so x 0 is at the
        // bottom and x equal to the height is at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar neither tracks nor consumes the touch.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (getParent() != null) {
                    // Stops scrolling parents from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mOnSeekBarChangeListener != null) {
                    // Called here because this method never passes events to super.onTouchEvent,
                    // so the superclass's own tracking calls do not happen.
                    mOnSeekBarChangeListener.onStartTrackingTouch(this);
                }
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                // The up event sets the final position first, then shares the release handling
                // with cancel; a cancel keeps the last progress.
                trackTouchEvent(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        // Consumes every action while enabled, so the rest of the gesture keeps coming here.
        return true;
    }

    /**
     * The track runs from the bottom (after the left padding, which the turn puts at the bottom) to
     * the top (before the right padding).
     */
    private void trackTouchEvent(MotionEvent event) {
        // Example: height 300, left padding 20 and right padding 10 give a span of 270.
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        float fromBottom = getHeight() - getPaddingLeft() - event.getY();
        // Continuing the example: a touch at y 145 lies 300 - 20 - 145 = 135 from the bottom, so
        // the scale is 0.5 and progress is 50 when max is 100. Touches past either end clamp to 0
        // or max, and a span of zero or less gives 0.
        float scale = available <= 0 ? 0 : Math.max(0f, Math.min(1f, fromBottom / available));
        // The flag is raised only around setProgress, so the wrapped listener marks just this
        // change as from the user.
        mIsDragging = true;
        setProgress(Math.round(scale * getMax()));
        mIsDragging = false;
        updateThumb();
    }

    /**
     * Places the thumb for the current progress in the turned frame.
     */
    public void updateThumb() {
        // Passes the current sizes through the swapped onSizeChanged so the superclass recomputes
        // the thumb position for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}

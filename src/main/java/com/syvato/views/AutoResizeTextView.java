/*
 * Keeps a dirty flag, mNeedsResize, which text and size changes set and which onLayout and onDraw
 * check before running resizeText. resizeText measures candidate sizes with StaticLayout on a copy
 * of the view's paint, leaving the view's own paint alone until it applies the winner with
 * setTextSize in pixels. The ceiling mMaxTextSize is fixed at construction, so sizes the search
 * sets later never lower it.
 */
package com.syvato.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the text size it was given down to 8sp, until the text
 * fits inside its bounds. The fit is redone whenever the text or the size changes, at the latest
 * just before drawing, so drawing it onto another canvas shows the fitted text too.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    private float mMaxTextSize;
    private float mMinTextSize;
    private boolean mNeedsResize;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Taken from the text size set by XML or the style at construction; it is the upper bound
        // of every search.
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        mNeedsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also called from TextView's constructor, before init has run.
        mNeedsResize = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mNeedsResize) {
            resizeText();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mNeedsResize) {
            resizeText();
        }
        super.onDraw(canvas);
    }

    /**
     * Binary search for the largest text size whose laid-out text fits the inner width and height.
     */
    private void resizeText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        // Before the view has a size the flag stays set, so the next layout or draw tries again.
        if (width <= 0 || height <= 0 || mMaxTextSize <= 0) {
            return;
        }
        mNeedsResize = false;
        // Empty text clears the flag and leaves the current size as it is.
        if (text == null || text.length() == 0) {
            return;
        }

        TextPaint testPaint = new TextPaint(getPaint());
        float low = mMinTextSize;
        float high = mMaxTextSize;
        // If even the smallest size does not fit, the search ends at the minimum, so the text may
        // still overflow at 8sp.
        float best = low;
        // Stops once the range is 0.5 px or less; for example, from 48 px down to 16 px the range
        // of 32 halves in six steps.
        while (high - low > 0.5f) {
            float size = (low + high) / 2;
            if (fits(text, testPaint, size, width, height)) {
                best = size;
                low = size;
            } else {
                high = size;
            }
        }
        // The halving never tests mMaxTextSize itself, so it is checked on its own and wins when
        // it fits.
        if (fits(text, testPaint, mMaxTextSize, width, height)) {
            best = mMaxTextSize;
        }
        if (best != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, best);
        }
    }

    private static boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        if (layout.getHeight() > height) {
            return false;
        }
        // A word that StaticLayout had to break across lines does not fit either.
        for (String word : text.toString().split("\\s+")) {
            if (paint.measureText(word) > width) {
                return false;
            }
        }
        return true;
    }
}

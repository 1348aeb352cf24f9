/*
 * Small working replacement of AdapterView from the HListView library
 * (it.sephiroth.android.library.widget), which is not served here. Only the item click
 * listener the app uses: the base of HListView.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Extends FrameLayout so addView works for the constructor of HListView; Android's AdapterView
 * extends ViewGroup and throws UnsupportedOperationException from addView.
 */
public abstract class AdapterView<T extends Adapter> extends FrameLayout {

    /** Told when an item of the list is clicked. */
    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener mOnItemClickListener;

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /** Tells the listener, if any, about a click; true when there was one. */
    protected boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener == null) {
            return false;
        }
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }
}

/*
 * Small working replacement of HListView (it.sephiroth.android.library.widget), a horizontal
 * list view, which is not served here. It lays out every item of its ListAdapter in a row inside a
 * HorizontalScrollView (no view recycling beyond handing each position its old view back),
 * follows the adapter's data changes, appends footer views and reports item clicks.
 */
package it.sephiroth.android.library.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AdapterView<ListAdapter> {

    private final HorizontalScrollView mScroller;
    private final LinearLayout mRow;
    private final List<View> mItemViews = new ArrayList<View>();
    private final List<Footer> mFooters = new ArrayList<Footer>();
    private ListAdapter mAdapter;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }

        @Override
        public void onInvalidated() {
            fillRow();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new HorizontalScrollView(context);
        mScroller.setHorizontalScrollBarEnabled(false);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        mScroller.addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(mScroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mItemViews.clear();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        fillRow();
    }

    /**
     * Adds a view after the items. A selectable footer reports clicks as the position after the
     * items and the footers before it; data is not used here.
     */
    public void addFooterView(View view, Object data, boolean isSelectable) {
        mFooters.add(new Footer(view, isSelectable));
        fillRow();
    }

    /** The adapter's items plus the footers. */
    public int getCount() {
        return itemCount() + mFooters.size();
    }

    /** Scrolls the least needed to show the view at position (clamped to the last one). */
    public void smoothScrollToPosition(int position) {
        int count = mRow.getChildCount();
        if (count == 0) {
            return;
        }
        View target = mRow.getChildAt(Math.max(0, Math.min(position, count - 1)));
        int visibleLeft = mScroller.getScrollX();
        int visibleRight = visibleLeft + mScroller.getWidth();
        if (target.getLeft() < visibleLeft) {
            mScroller.smoothScrollTo(target.getLeft(), 0);
        } else if (target.getRight() > visibleRight) {
            mScroller.smoothScrollTo(target.getRight() - mScroller.getWidth(), 0);
        }
    }

    /** Scrolls by distance pixels (negative: back toward the start) over duration milliseconds. */
    public void smoothScrollBy(int distance, int duration) {
        int maxScroll = Math.max(0, mRow.getWidth() - mScroller.getWidth());
        int target = Math.max(0, Math.min(maxScroll, mScroller.getScrollX() + distance));
        ObjectAnimator.ofInt(mScroller, "scrollX", target).setDuration(Math.max(0, duration)).start();
    }

    private int itemCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    private void fillRow() {
        mRow.removeAllViews();
        int count = itemCount();
        List<View> oldViews = new ArrayList<View>(mItemViews);
        mItemViews.clear();
        for (int i = 0; i < count; i++) {
            View convertView = i < oldViews.size() ? oldViews.get(i) : null;
            View itemView = mAdapter.getView(i, convertView, mRow);
            mItemViews.add(itemView);
            if (mAdapter.isEnabled(i)) {
                // This replaces any click listener the adapter set on the item view and makes the
                // view clickable. Android's ListView instead handles the touch itself and sets no
                // listener on its children.
                itemView.setOnClickListener(new ItemClick(i));
            } else {
                itemView.setOnClickListener(null);
            }
            addToRow(itemView);
        }
        for (int i = 0; i < mFooters.size(); i++) {
            Footer footer = mFooters.get(i);
            if (footer.selectable) {
                footer.view.setOnClickListener(new ItemClick(count + i));
            }
            addToRow(footer.view);
        }
    }

    private void addToRow(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mRow.addView(view);
    }

    private class ItemClick implements OnClickListener {
        private final int mPosition;

        ItemClick(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            long id = mPosition < itemCount() ? mAdapter.getItemId(mPosition) : -1;
            performItemClick(v, mPosition, id);
        }
    }

    private static class Footer {
        final View view;
        final boolean selectable;

        Footer(View view, boolean selectable) {
            this.view = view;
            this.selectable = selectable;
        }
    }
}

/*
 * A ListView that, when constructed, inflates an optional header layout and an optional footer
 * layout named by its two styleable attributes. Each view is added as non-selectable.
 */
package com.syvato.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.syvato.R;

public class HeaderFooterListView extends ListView {

    private int headerId;

    private int footerId;

    /**
     * Every constructor chains to the three-argument one, so views created in code also run the
     * attribute check; with null attrs, neither header nor footer is added.
     */
    public HeaderFooterListView(Context context) {
        this(context, null);
    }

    public HeaderFooterListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderFooterListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as both the default style attribute and the default style resource.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HeaderFooterListView, defStyle, defStyle);

        try {
            // index 0: header layout attribute
            headerId = a.getResourceId(0, -1);

            // A result of -1 means the attribute was not set, so no header is added.
            if (headerId != -1) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout is inflated with no parent, so its root gets no parent layout params
                // at this point.
                View header = inflater.inflate(headerId, null);
                // Null data and false make the header non-selectable; the footer below is added
                // the same way.
                addHeaderView(header, null, false);
            }

            // index 1: footer layout attribute
            footerId = a.getResourceId(1, -1);

            if (footerId != -1) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View footer = inflater.inflate(footerId, null);
                addFooterView(footer, null, false);
            }
        } finally {
            // The finally block recycles the TypedArray even if inflation throws.
            a.recycle();
        }
    }
}

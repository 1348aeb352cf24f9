/*
 * Small working replacement of TouchGallery's GalleryViewPager (ru.truba.touchgallery), which
 * is not served here: a plain support-v4 ViewPager of full-screen photos, without pinch zoom.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class GalleryViewPager extends ViewPager {

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

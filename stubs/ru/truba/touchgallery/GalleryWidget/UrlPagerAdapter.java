/*
 * Small working replacement of TouchGallery's UrlPagerAdapter (ru.truba.touchgallery), which is
 * not served here: one page per image URL, each an ImageView whose image Picasso loads.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class UrlPagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final List<String> mUrls;

    public UrlPagerAdapter(Context context, List<String> urls) {
        mContext = context;
        mUrls = urls;
    }

    @Override
    public int getCount() {
        return mUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** A page with no URL (null or empty) stays blank. */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Unlike TouchGallery's own pages, which show a progress bar while the image downloads,
        // this page stays black until Picasso finishes.
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        String url = mUrls.get(position);
        if (url != null && !url.isEmpty()) {
            Picasso.with(mContext).load(url).into(imageView);
        }
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView imageView = (ImageView) object;
        Picasso.with(mContext).cancelRequest(imageView);
        container.removeView(imageView);
    }
}

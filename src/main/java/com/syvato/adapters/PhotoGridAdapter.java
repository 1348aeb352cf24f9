/*
 * Shows each Photo's featured image in a grid cell, loaded by Picasso into a recycled holder.
 * Tapping a cell starts PhotoFullActivity with the whole list flattened into intent extras: the
 * count, the tapped position, the statistics flag, and for each index the full-size URL and id.
 */
package com.syvato.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.syvato.PhotoFullActivity;
import com.syvato.R;
import com.syvato.entities.Photo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoGridAdapter extends ArrayAdapter<Photo> {
    /**
     * Passed on unchanged as the need_statistics extra.
     */
    private final boolean mStatisticsOnGallery;
    private final ExecutorService mPreloadExecutorService;
    private ViewHolder mHolder;

    public PhotoGridAdapter(Context context, int resId, boolean statisticsOnGallery) {
        super(context, resId);
        mStatisticsOnGallery = statisticsOnGallery;
        mPreloadExecutorService = Executors.newCachedThreadPool();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_photo_item, parent, false);
            mHolder = new ViewHolder();
            mHolder.img = (ImageView) convertView.findViewById(R.id.gImageView);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // Picasso ties the load to the ImageView, so a recycled cell shows this photo rather than
        // one still loading for its old position.
        Picasso.with(getContext()).load(getItem(position).getFeaturedUrl()).into(mHolder.img);
        mHolder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getContext(), PhotoFullActivity.class);
                it.putExtra("photo_count", getCount());
                it.putExtra("photo_position", position);
                // Example: three photos give keys 0, 0id, 1, 1id, 2, 2id, and photo_count 3 tells
                // the receiver how many to read.
                for (int i = 0; i < getCount(); i++) {
                    it.putExtra(String.valueOf(i), getItem(i).getFullsizeUrl());
                    it.putExtra(String.valueOf(i) + "id", getItem(i).getId());
                }
                it.putExtra("need_statistics", mStatisticsOnGallery);
                getContext().startActivity(it);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        ImageView img;
    }

}

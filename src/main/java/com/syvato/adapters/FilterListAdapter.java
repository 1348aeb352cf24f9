/*
 * Drives the photo editor's filter picker: each fixed filter name becomes a row with a preview
 * drawable, the name and a selection line. A click stores the name as currentFilter and redraws so
 * only that row's line is blue. It then asks the activity to deselect its sprite and applies the
 * matching ImageFilter method to the shared GPUImageView. Positions, switch cases and drawable
 * names all follow the order and spelling of filtersName.
 */
package com.syvato.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvato.PhotoEditorActivity;
import com.syvato.R;
import com.syvato.photoEditor.ImageFilter;

import it.sephiroth.android.library.widget.AdapterView;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class FilterListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private GPUImageView mGpuImageView;
    private PhotoEditorActivity mActivity;
    private ViewHolder mHolder;

    /**
     * Starts at the first name, which isFiltered treats as meaning no filter.
     */
    private String currentFilter;
    /**
     * Resolved once in the constructor so getView doesn't look the colors up per row.
     */
    private int whiteColor;
    private int blueColor;

    /**
     * Index i is both the adapter position and the switch case in onItemClick, so adding or
     * reordering names needs the switch changed too.
     */
    private static String[] filtersName = {"Normal", "Noir et Blanc", "La Capitale", "Sunrise",
            "Amor", "Fonce", "The big A", "Fresco", "Bonjoir", "Nieve", "Lune", "Rounge"};

    public FilterListAdapter(PhotoEditorActivity activity, GPUImageView gpuImageView) {
        this.mActivity = activity;
        this.mGpuImageView = gpuImageView;
        this.currentFilter = filtersName[0];
        this.whiteColor = mActivity.getResources().getColor(android.R.color.white);
        this.blueColor = mActivity.getResources().getColor(R.color.blue);
    }

    public boolean isFiltered() {
        // Compares by value, so this turns false again once the first row is chosen back.
        return !filtersName[0].equals(currentFilter);
    }

    @Override
    public int getCount() {
        return filtersName.length;
    }

    @Override
    public Object getItem(int position) {
        return filtersName[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Runs on each inflation and turns off the parent's vertical scroll bar.
            parent.setVerticalScrollBarEnabled(false);
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.filter_item, parent, false);
            mHolder = new ViewHolder();
            mHolder.filterImg = (ImageView) convertView.findViewById(R.id.eFilterImg);
            mHolder.filterText = (TextView) convertView.findViewById(R.id.eFilterText);
            mHolder.selectLine = convertView.findViewById(R.id.eSelectLine);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        String nameOfFilter = filtersName[position];
        // Derives the preview drawable name, for example "The big A" becomes f_the_big_a.
        String nameOfRes = "f_" + nameOfFilter.toLowerCase().replace(" ", "_");
        // getIdentifier looks the drawable up by name at runtime and returns 0 when none matches.
        int imageResId = mActivity.getResources().
                getIdentifier(nameOfRes, "drawable", mActivity.getPackageName());

        mHolder.filterImg.setImageResource(imageResId);
        mHolder.filterText.setText(nameOfFilter);

        // Both branches set a color so a recycled row never keeps another row's highlight.
        if (currentFilter.equals(filtersName[position])) {
            mHolder.selectLine.setBackgroundColor(blueColor);
        } else {
            mHolder.selectLine.setBackgroundColor(whiteColor);
        }

        return convertView;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        currentFilter = filtersName[position];
        // Redraws all rows so the old selection line turns white and the new one blue.
        notifyDataSetChanged();

        mActivity.deselectSprite();

        // Some filters also take the activity as a context, others only the view.
        switch (position) {
            case 0:
                ImageFilter.normal(mGpuImageView);
                break;
            case 1:
                ImageFilter.noirEtBlanc(mActivity, mGpuImageView);
                break;
            case 2:
                ImageFilter.laCapitale(mGpuImageView);
                break;
            case 3:
                ImageFilter.sunrise(mActivity, mGpuImageView);
                break;
            case 4:
                ImageFilter.amor(mActivity, mGpuImageView);
                break;
            case 5:
                ImageFilter.fonce(mActivity, mGpuImageView);
                break;
            case 6:
                ImageFilter.theBigA(mActivity, mGpuImageView);
                break;
            case 7:
                ImageFilter.fresco(mActivity, mGpuImageView);
                break;
            case 8:
                ImageFilter.bonjoir(mActivity, mGpuImageView);
                break;
            case 9:
                ImageFilter.nieve(mActivity, mGpuImageView);
                break;
            case 10:
                ImageFilter.lune(mGpuImageView);
                break;
            case 11:
                ImageFilter.rouge(mActivity, mGpuImageView);
                break;
        }
    }

    static class ViewHolder {
        ImageView filterImg;
        TextView filterText;
        View selectLine;
    }

}

/*
 * Shows a fixed number of sprite preview cells whose drawables are looked up by name at runtime,
 * from a base resource name plus the cell position. Tapping a cell passes the resolved resource
 * ids and the position to the SpriteAddable callback. The cell whose id equals the selected
 * sprite's resource id gets the pressed background. changeParams swaps the selection and the
 * change flag without redrawing, so the caller has to refresh the grid before new backgrounds
 * show.
 */
package com.syvato.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvato.R;
import com.syvato.photoEditor.Sprite;
import com.syvato.photoEditor.SpriteAddable;
import com.syvato.photoEditor.SpriteType;

public class SpritesGridAdapter extends BaseAdapter {

    private final Context mContext;
    private Sprite mSelectSprite;
    /**
     * Passed as the first argument of addSprite on each tap. It is read at click time, so
     * changeParams affects cells that are already bound.
     */
    private boolean mChange;

    private final String mNameOfRes;
    private final int mCount;
    /**
     * Width and height in pixels of each preview, applied when a cell is inflated.
     */
    private final int mSize;
    private final SpriteType mSpriteType;
    private final SpriteAddable mSpriteAddable;

    public SpritesGridAdapter(Context context, Sprite selectedSprite, String nameOfRes, int count, int size, SpriteAddable spriteAddable, SpriteType spriteType) {
        mContext = context;
        mSelectSprite = selectedSprite;
        mChange = false;

        mNameOfRes = nameOfRes;
        mCount = count;
        mSize =  size;
        mSpriteAddable = spriteAddable;
        mSpriteType = spriteType;
    }

    public void changeParams(Sprite selectSprite, boolean change) {
        mSelectSprite = selectSprite;
        mChange = change;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * Items are not modeled as objects; each cell is built from its position alone.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        ImageView img;
        ImageView background;
    }

    private ViewHolder mHolder;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.sprite_grid_item, parent, false);
            mHolder = new ViewHolder();
            mHolder.img = (ImageView) convertView.findViewById(R.id.eSpritePreview);
            mHolder.img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(mSize, mSize);
            mHolder.img.setLayoutParams(p);

            mHolder.background = (ImageView) convertView.findViewById(R.id.eSpriteBg);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // Each position has three drawables, found by naming convention: base+position,
        // base+position+"f" and base+position+"s". For example, base "st" at position 4 looks up
        // "st4", "st4f" and "st4s". The "s" drawable is the preview shown here; the other two are
        // passed to addSprite.
        final int dr = mContext.getResources().getIdentifier(mNameOfRes + position, "drawable", mContext.getPackageName());
        final int df = mContext.getResources().getIdentifier(mNameOfRes + position + "f", "drawable", mContext.getPackageName());
        final int ds = mContext.getResources().getIdentifier(mNameOfRes + position + "s", "drawable", mContext.getPackageName());

        mHolder.img.setImageResource(ds);

        mHolder.img.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mSpriteAddable.addSprite(mChange, mSpriteType, dr, df, position);
            }
        });

        // The selection is matched by resource id, so it stays correct when cells are recycled.
        if (mSelectSprite != null && mSelectSprite.getResId() == dr) {
            mHolder.background.setImageResource(R.drawable.f_sprite_bg_prs);
        } else {
            mHolder.background.setImageResource(R.drawable.f_sprite_bg);
        }

        return convertView;
    }
}

/*
 * Feeds an adapter view with photo thumbnails followed by one extra tile, with at most mNumColumns
 * cells in all. setData supplies the photos, getCount caps the cell count, getItemViewType makes
 * the last cell either an add tile or a more tile, and getView fills each cell by that kind.
 * setNumColumns must be given a positive value before anything shows, because getCount returns 0
 * while mNumColumns is 0, and setNumColumns does not refresh the list itself.
 */
package com.talderex.highlife.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talderex.highlife.R;
import com.talderex.highlife.model.Photo;
import com.talderex.highlife.utils.ImageUtils;

import java.util.List;

public class ThumbPhotoAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    /**
     * Params given to cells once setItemHeight sets a height; rebuilt there with MATCH_PARENT
     * width.
     */
    private AbsListView.LayoutParams mLayoutParams;
    private List<Photo> mPhotos;
    private int mNumColumns = 0;
    private int mItemHeight = 0;
    /**
     * Drawable resource ids for the more and add tiles, set through setDrawable, which does not
     * refresh the list.
     */
    private int mMoreDrawable;
    private int mAddDrawable;
    /**
     * False hides the add tile; the one-argument constructor keeps true.
     */
    private boolean mIsMine = true;

    public ThumbPhotoAdapter(Context context) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
    }

    public ThumbPhotoAdapter(Context context, boolean isMine) {

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        mIsMine = isMine;
    }

    public void setData(List<Photo> photos) {
        mPhotos = photos;
        notifyDataSetChanged();
    }

    public void setDrawable(int more, int add) {
        mMoreDrawable = more;
        mAddDrawable = add;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (mPhotos != null) {

            int size = mPhotos.size();
            if (size > 0) {
                // Photos plus one trailing tile, capped at mNumColumns: 3 photos with 5 columns
                // gives 4 cells, and 6 photos with 5 columns gives 5. A null or empty list gives
                // 0, so no add tile shows without photos.
                count = size + 1 > mNumColumns ? mNumColumns : size + 1;
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Every cell but the last is a photo (type 0). The last is the more tile (type 2) when it
        // sits at mNumColumns - 1, otherwise the add tile (type 1): 3 photos in 5 columns puts add
        // at position 3, and 6 photos in 5 columns puts more at position 4.
        if (position < (getCount() - 1)) {
            return 0;
        } else if (position == (mNumColumns - 1)) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public Photo getItem(int position) {
        return mPhotos != null && position < mPhotos.size() ? mPhotos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        ImageView convertImageView = null;
        // Only photo cells reuse convertView, which is safe to cast because getViewTypeCount
        // reports three kinds and views are recycled per kind.
        if (type == 0) {
            if (convertView == null) {
                convertImageView = (ImageView) mLayoutInflater.inflate(R.layout.photo_item, parent, false);
            } else {
                convertImageView = (ImageView) convertView;
            }
            if (convertImageView != null) {
                ImageUtils.displayAvatar(mPhotos.get(position).iconUrl, convertImageView);
                // Only a height set through setItemHeight replaces the layout file's height.
                if (mItemHeight > 0 && convertImageView.getLayoutParams().height != mItemHeight) {
                    convertImageView.setLayoutParams(mLayoutParams);
                }
            }
            return convertImageView;
        } else {
            // Add and more tiles are inflated fresh on each call, so a GONE state or drawable from
            // an earlier call never carries over.
            convertImageView = (ImageView) mLayoutInflater.inflate(R.layout.photo_item, parent, false);
            if (convertImageView.getLayoutParams().height != mItemHeight) {
                convertImageView.setLayoutParams(mLayoutParams);
            }

            if (type == 1) {
                if (mIsMine) {
                    convertImageView.setImageResource(mAddDrawable);
                } else {
                    // When the photos are not mine, the add cell still counts in getCount but is
                    // hidden.
                    convertImageView.setVisibility(View.GONE);
                }
            } else if (type == 2) {
                convertImageView.setImageResource(mMoreDrawable);
            }
        }

        return convertImageView;
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    public void setNumColumns(int numColumns) {
        this.mNumColumns = numColumns;
    }

    public void setItemHeight(int height) {
        // Only a changed height rebuilds the params and refreshes the list; passing the same
        // height again does nothing.
        if (height != mItemHeight) {
            mItemHeight = height;
            mLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
            notifyDataSetChanged();
        }
    }
}

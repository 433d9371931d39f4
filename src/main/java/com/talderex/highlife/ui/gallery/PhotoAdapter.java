/*
 * Feeds a grid of photo thumbnails: the caller hands in a list with setData, and getView inflates
 * or reuses one cell per photo and loads that photo's icon URL into the cell's image view through
 * ImageUtils. The adapter keeps the caller's list reference, not a copy, so whoever changes that
 * list must call notifyDataSetChanged. setItemHeight swaps in layout params of the new height and
 * refreshes the views.
 */
package com.talderex.highlife.ui.gallery;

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

class PhotoAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Params applied to cells once a fixed height is set; both dimensions fill the parent until
     * setItemHeight replaces them.
     */
    private AbsListView.LayoutParams mLayoutParams;
    private List<Photo> mPhotos;

    private int mNumColumns = 0;
    private int mItemHeight = 0;

    public PhotoAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
    }

    public void setData(List<Photo> photos) {
        mPhotos = photos;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid has zero cells.
        return mPhotos != null ? mPhotos.size() : 0;
    }

    @Override
    public Photo getItem(int position) {
        return mPhotos != null ? mPhotos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.photo_item, parent, false);
            imageView = (ImageView) convertView.findViewById(R.id.iv_item);
            // The image view is kept in the tag so a recycled cell skips the findViewById lookup.
            convertView.setTag(imageView);
        } else {
            imageView = (ImageView) convertView.getTag();
        }

        if (imageView != null) {
            ImageUtils.displayImage(mPhotos.get(position).iconUrl, imageView);
        }
        // Only a height set through setItemHeight replaces the layout file's height.
        if (mItemHeight > 0 && convertView.getLayoutParams().height != mItemHeight) {
            convertView.setLayoutParams(mLayoutParams);
        }

        return convertView;
    }

    public int getNumColumn() {
        return mNumColumns;
    }

    public void setNumCloumn(int cloumn) {
        mNumColumns = cloumn;
    }

    public void setItemHeight(int itemHeight) {
        // Only a changed height rebuilds the params and redraws, e.g. setting 120 twice refreshes
        // once.
        if (mItemHeight != itemHeight) {
            mItemHeight = itemHeight;
            mLayoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
            notifyDataSetChanged();
        }
    }

}

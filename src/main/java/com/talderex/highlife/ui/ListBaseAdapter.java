/*
 * BaseAdapter base that serves rows from a List held by reference. Subclasses add getView and read
 * mData and mContext directly.
 */
package com.talderex.highlife.ui;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list that its ListBaseFragment owns: setData keeps the given list itself, and
 * the fragment changes it in place and then calls notifyDataSetChanged.
 */
public abstract class ListBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mData;

    public ListBaseAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<T> data) {
        mData = data;
    }

    @Override
    public int getCount() {
        // An adapter with no data yet shows zero rows instead of failing.
        return mData == null ? 0 : mData.size();
    }

    /**
     * Declared as Object, as in BaseAdapter, so subclasses may override it that way; callers
     * cast.
     */
    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is edited and are not stable.
        return position;
    }
}

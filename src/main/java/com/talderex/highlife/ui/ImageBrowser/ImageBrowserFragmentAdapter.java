/*
 * Supplies one ImageBrowserFragment per URL to a ViewPager, keeping only page state for pages off
 * screen. The page count is re-read from the shared URL list on each call, so removals by the
 * activity show up once the adapter is reset. The adapter also records the current primary
 * fragment and the one before it for callers.
 */
package com.talderex.highlife.ui.ImageBrowser;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ImageBrowserFragmentAdapter extends FragmentStatePagerAdapter {

    public ArrayList<String> mImageUrls;
    private Fragment mCurrentFragement;
    private Fragment mLastFragment;
    private int mSize;
    
    public ImageBrowserFragmentAdapter(FragmentManager fm, ArrayList<String> imageUrls) {
        super(fm);
        mImageUrls = imageUrls;
        mSize = imageUrls == null ? 0 : imageUrls.size();
    }

    @Override
    public Fragment getItem(int position) {
        return ImageBrowserFragment.newInstance(mImageUrls.get(position), true);
    }

    @Override
    public int getCount() {
        // A null list yields zero pages.
        mSize = mImageUrls == null ? 0 : mImageUrls.size();
        return mSize;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        Fragment fragment = (Fragment)object;
        // The previous fragment is only replaced when the primary fragment actually changes, since
        // this method is called repeatedly for the same page.
        if (mCurrentFragement != fragment) {
            mLastFragment = mCurrentFragement;
            mCurrentFragement = fragment;
        }

    }
    
    public Fragment getLastFragment() {
        return mLastFragment;
    }
    
    public Fragment getCurrentFragment(){
        return mCurrentFragement;
    }
}

/*
 * Supplies a fixed list of three drawables to a pager, building one page fragment per image.
 */
package com.talderex.highlife.ui.welcome;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talderex.highlife.R;

public class GroupIntroImageAdapter extends FragmentPagerAdapter {

    private final int[] IMAGES = new int[] {
            R.drawable.group_intro_feature_1, R.drawable.group_intro_feature_2,
            R.drawable.group_intro_feature_4
    };

    public GroupIntroImageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The pager only asks for positions below getCount, so the index stays within IMAGES.
        return GroupIntroImagePage.newInstance(IMAGES[position]);
    }

    @Override
    public int getCount() {
        return IMAGES.length;
    }

}

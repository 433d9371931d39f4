/*
 * Shows one drawable as a whole pager page: newInstance puts its id into the arguments bundle and
 * onCreateView reads it back when it builds the view.
 */
package com.talderex.highlife.ui.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talderex.highlife.R;

/**
 * One intro page: a single picture filling the page. The drawable id is kept in the arguments, so
 * a page the pager recreates shows the same picture.
 */
public class GroupIntroImagePage extends Fragment {

    private static final String ARG_DRAWABLE_RES_ID = "drawable_res_id";

    public static GroupIntroImagePage newInstance(int drawableResId) {
        GroupIntroImagePage page = new GroupIntroImagePage();
        Bundle args = new Bundle();
        args.putInt(ARG_DRAWABLE_RES_ID, drawableResId);
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout's root must be an ImageView or the cast fails; attachToRoot is false because
        // the pager adds the returned view itself.
        ImageView image = (ImageView) inflater.inflate(R.layout.group_intro_image_page, container,
                false);
        // A page not made through newInstance has no arguments, so getArguments() would be null
        // here.
        image.setImageResource(getArguments().getInt(ARG_DRAWABLE_RES_ID));
        return image;
    }
}

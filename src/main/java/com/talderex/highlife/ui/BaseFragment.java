package com.talderex.highlife.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.utils.MiscUtils;

public class BaseFragment extends Fragment {
    protected UserProfile mCurrentUser;
    private String mTitle;

    public static BaseFragment newInstance(String title) {
        BaseFragment baseFragment = new BaseFragment();
        baseFragment.mTitle = title;
        return baseFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current user is read once at creation, so later changes are not seen by this
        // fragment.
        mCurrentUser = MiscUtils.getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setText(mTitle);
        // For example, at density 2.0 this passes 40 to setTextSize, which reads the value in sp.
        float density = getResources().getDisplayMetrics().density;
        textView.setTextSize(20 * density);
        return textView;
    }
}

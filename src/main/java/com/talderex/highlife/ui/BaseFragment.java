/*
 * A fragment that shows its title centred in a plain TextView and serves as a base whose onCreate
 * loads the current user for subclasses. newInstance stores the title in the argument bundle,
 * which Android keeps when it re-creates the fragment. onCreate then reads the title back before
 * onCreateView uses it.
 */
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
        Bundle args = new Bundle();
        args.putString("title", title);
        baseFragment.setArguments(args);
        return baseFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned on every creation, so subclasses that call super.onCreate first can read
        // mCurrentUser in their own setup.
        mCurrentUser = MiscUtils.getCurrentUser();
        // A fragment built without arguments keeps mTitle null, and its view shows empty text.
        if (getArguments() != null) {
            mTitle = getArguments().getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setText(mTitle);
        // Size 20 is in scale-independent pixels, the unit setTextSize(float) uses.
        textView.setTextSize(20);
        return textView;
    }
}

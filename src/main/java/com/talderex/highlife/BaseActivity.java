/*
 * Serves as the common parent for the app's activities. In onCreate it replaces the support action
 * bar's title with a custom view holding a back icon, a title and one menu icon, and sends their
 * clicks to overridable hooks. It also registers a local receiver that finishes the activity when
 * the shared finish action is broadcast, and removes it in onDestroy. The setter helpers check for
 * null and do nothing when no action bar existed to build the custom view.
 */
package com.talderex.highlife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talderex.highlife.utils.StatUtils;

public class BaseActivity extends ActionBarActivity {

    /**
     * Set only when getSupportActionBar returns non-null in onCreate; otherwise these stay null,
     * which is why the setters check them.
     */
    protected ImageView mBack;
    protected TextView mTitle;
    protected ImageView mActionBarMenuItem;
    protected BroadcastReceiver mFinishReciever;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null) {
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setDisplayShowHomeEnabled(false);
            actionbar.setDisplayShowCustomEnabled(true);

            // Inflated with a null parent, so the layout root's own layout params are ignored;
            // setCustomView then attaches the view to the bar.
            View view = getLayoutInflater().inflate(R.layout.actionbar, null);
            mBack = (ImageView) view.findViewById(R.id.iv_back);
            mTitle = (TextView) view.findViewById(R.id.tv_title);
            mActionBarMenuItem = (ImageView) view.findViewById(R.id.iv_menu_0);

            mBack.setOnClickListener(mBackListener);
            mTitle.setOnClickListener(mTitleListener);
            mActionBarMenuItem.setOnClickListener(mMenuItemListener);

            actionbar.setCustomView(view);
        }

        // Registered even when there is no action bar, so every subclass can still be closed by
        // the finish broadcast.
        registerFinishReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses that override onResume or onPause must call super so that StatUtils.resume
        // and StatUtils.pause stay paired.
        StatUtils.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatUtils.pause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; without it the LocalBroadcastManager would keep a
        // reference to the destroyed activity.
        unRegisterFinishReceiver();
    }

    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickBack();
        }
    };

    private View.OnClickListener mMenuItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickActionBarItem();
        }
    };

    private View.OnClickListener mTitleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickTitle();
        }
    };

    protected void onClickBack() {
        finish();
    }

    protected void onClickActionBarItem() {
        // Subclass should override this method
    }

    protected void onClickTitle() {
        // Subclass should override this method
    }

    protected void setActionBarTitle(String title) {
        if(mTitle != null) {
            mTitle.setText(title);
        }
    }

    protected void setActionBarTitle(int title) {
        if(mTitle != null) {
            mTitle.setText(title);
        }
    }

    /**
     * A resID of 0 or less is ignored, and the icon keeps its current image and visibility.
     */
    protected void setActionBarMenuItem(int resID) {
        if(resID > 0 && mActionBarMenuItem != null) {
            mActionBarMenuItem.setImageResource(resID);
            mActionBarMenuItem.setVisibility(ImageView.VISIBLE);
        }
    }

    protected void setActionBarBackItem(int resID) {
        if(resID > 0 && mBack != null) {
            mBack.setImageResource(resID);
            mBack.setVisibility(ImageView.VISIBLE);
        }
    }

    protected void registerFinishReceiver() {
        mFinishReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(),
                        "com.talderex.highlife.action.finish")) {
                    finish();
                }

            }

        };
        IntentFilter intentFilter = new IntentFilter(
                "com.talderex.highlife.action.finish");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mFinishReciever, intentFilter);
    }

    protected void unRegisterFinishReceiver() {
        try {
            // Resetting the field to null makes a repeated call a no-op; any exception from
            // unregistering is only printed.
            if (mFinishReciever != null) {
                LocalBroadcastManager.getInstance(this)
                        .unregisterReceiver(mFinishReciever);
            }
            mFinishReciever = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setTitlecenterlized() {
        // These are RelativeLayout params, so they take effect only if the title's parent is a
        // RelativeLayout.
        RelativeLayout. LayoutParams params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Measuring with 0, which is an unspecified measure spec, gives the title's natural text
        // width.
        mTitle.measure(0, 0);
        // Example: a 720-pixel display and a 200-pixel title give a left margin of (720 - 200) / 2
        // = 260.
        params.leftMargin = (getWindowManager().getDefaultDisplay().getWidth() - mTitle.getMeasuredWidth()) / 2;
        mTitle.setLayoutParams(params);
    }

}

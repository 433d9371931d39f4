/*
 * Shows an intro pager with a dot indicator and two buttons. Login opens the login screen, and
 * register opens a web page through UIUtils' browser activity with the register string as its
 * title.
 */
package com.talderex.highlife.ui.welcome;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.R;
import com.talderex.highlife.utils.UIUtils;
import com.viewpagerindicator.CirclePageIndicator;

public class Welcome extends BaseActivity {
    @InjectView(R.id.view_pager)
    ViewPager                           mViewPager;
    @InjectView(R.id.indicator)
    CirclePageIndicator                 mIndicator;
    @InjectView(R.id.btn_login)
    Button                            mLogin;
    @InjectView(R.id.btn_register)
    Button                            mRegister;
    
    private GroupIntroImageAdapter      mAdapter  = null;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        ButterKnife.inject(this);
        initWelcomeView();
    }

    /**
     * The indicator is bound only after the pager has its adapter, because CirclePageIndicator
     * refuses a ViewPager with no adapter.
     */
    private void initWelcomeView() {
        mAdapter = new GroupIntroImageAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mViewPager);
        mLogin.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                UIUtils.startUserLoginActivity(Welcome.this);
            }
        });
        mRegister.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Registration is done on a web page rather than in an in-app form.
                UIUtils.startWebBrowserActivity(Welcome.this, "http://www.talderex.com/accounts/register/", getString(R.string.register));
            }
        });
    }
}

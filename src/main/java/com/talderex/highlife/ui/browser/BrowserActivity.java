/*
 * Full-screen WebView page viewer. onCreate reads the address and the optional header from the
 * launching intent, enables JavaScript and installs both clients before loading. mHeader is kept
 * in a field so the chrome client can tell whether a page title may replace it. onDestroy hands
 * the WebView and its parent to MiscUtils.destroyWebView before the activity's own teardown.
 */
package com.talderex.highlife.ui.browser;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.R;
import com.talderex.highlife.utils.MiscUtils;

/**
 * Shows the web page at "extra_data", titled "extra_data_1" or, when that is empty, the page's own
 * title. Links followed on the page open in the same view.
 */
public class BrowserActivity extends BaseActivity {

    private WebView mWebView;
    private String mHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        mWebView = (WebView) findViewById(R.id.wv_browser);

        Intent intent = getIntent();
        String url = intent.getStringExtra("extra_data");
        mHeader = intent.getStringExtra("extra_data_1");
        if (!TextUtils.isEmpty(mHeader)) {
            setActionBarTitle(mHeader);
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, navigation would be handed to another app rather than loaded
        // here.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (TextUtils.isEmpty(mHeader)) {
                    setActionBarTitle(title);
                }
            }
        });

        // An empty or missing address leaves the view blank.
        if (!TextUtils.isEmpty(url)) {
            // Links found in text may start with "www." and carry no scheme.
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        MiscUtils.destroyWebView((ViewGroup) mWebView.getParent(), mWebView);
        super.onDestroy();
    }
}

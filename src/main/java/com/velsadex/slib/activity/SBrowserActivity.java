/*
 * Opens the web page passed in the intent inside a WebView, with the intent's title above it.
 * startActivity refuses a missing or empty url, so onCreate normally has one to load. The share
 * button appears only when the share content is non-empty, and it shares through SShare with a
 * null share title replaced by "". onDestroy releases the WebView before the base class tears
 * down.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SShare;

/**
 * Shows one web page under a title bar with a back button, and a share button when there is
 * something to share.
 */
public class SBrowserActivity extends SActivityBase {
    private static final String TAG = "SBrowserActivity";
    private static final boolean DEBUG = false;

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_SHARE_TITLE = "EXTRA_SHARE_TITLE";
    private static final String EXTRA_SHARE_CONTENT = "EXTRA_SHARE_CONTENT";

    private WebView mWebView;

    public static void startActivity(SActivityBase activity, String title, String url, String shareTitle, String shareContent) {
        // A null host or a null or empty url starts nothing.
        if (activity == null || url == null || url.isEmpty()) return;
        Intent intent = new Intent(activity, SBrowserActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_SHARE_TITLE, shareTitle);
        intent.putExtra(EXTRA_SHARE_CONTENT, shareContent);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_bra_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_browser, R.id.slib_bra_main_view);

        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_TITLE);
        String url = intent.getStringExtra(EXTRA_URL);
        String shareTitle = intent.getStringExtra(EXTRA_SHARE_TITLE);
        String shareContent = intent.getStringExtra(EXTRA_SHARE_CONTENT);

        ((TextView) findViewById(R.id.slib_bra_tv_title)).setText(title == null ? "" : title);
        findViewById(R.id.slib_bra_sib_back).setOnClickListener(v -> finish());

        View share = findViewById(R.id.slib_bra_sib_share);
        // Only the content decides the button: a share title without content still hides it.
        if (shareContent == null || shareContent.isEmpty()) {
            share.setVisibility(View.GONE);
        } else {
            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(v -> new SShare(this).share(shareTitle == null ? "" : shareTitle, shareContent));
        }

        mWebView = findViewById(R.id.slib_bra_wv_page);
        // Links open in this screen, not in an outside browser.
        mWebView.setWebViewClient(new WebViewClient());
        // Guards against an intent that was not built by startActivity and so may carry no url.
        if (url != null) mWebView.loadUrl(url);
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_right);
    }

    @Override
    public void onDestroy() {
        // mWebView stays null when onCreate never reached findViewById.
        if (mWebView != null) mWebView.destroy();
        super.onDestroy();
    }
}

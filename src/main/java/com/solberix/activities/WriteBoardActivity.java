/*
 * Loads the write board page for the id in the extra randomId into a web view, with scripts on and
 * links kept inside the view.
 */
package com.solberix.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.christlobby.chat.R;
import com.solberix.factories.URLFactory;
import com.solberix.utils.SuperActivity;

/**
 * The write board whose id is the extra randomId: the site's board page in a web view.
 */
public class WriteBoardActivity extends SuperActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        // The progress bar of the shared page layout is hidden on this screen.
        findViewById(R.id.progressBarPage).setVisibility(android.view.View.GONE);
        webView = (WebView) findViewById(R.id.webViewPage);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WriteBoardWebChromeClient(this));
        // Uri.encode escapes the id, so characters such as "&" or "#" cannot break the query.
        webView.loadUrl(URLFactory.getWriteBoardURL() + "?id=" + Uri.encode(getIntent().getStringExtra("randomId")));
    }
}

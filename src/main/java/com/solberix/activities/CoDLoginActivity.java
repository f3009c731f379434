package com.solberix.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.christlobby.chat.R;
import com.solberix.utils.SuperActivity;

/**
 * The site's own login page (the "Url" extra) in a web view, cleared of an earlier visit's
 * cookies, history and cache first.
 */
public class CoDLoginActivity extends SuperActivity {
    WebView webView;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cod_login);
        webView = (WebView) findViewById(R.id.webViewLogin);
        progressBar = (ProgressBar) findViewById(R.id.progressBarLogin);
        new WebViewClearTrigger(this).run();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new LoginProgressChromeClient(this));
        webView.loadUrl(getIntent().getStringExtra("Url"));
    }
}

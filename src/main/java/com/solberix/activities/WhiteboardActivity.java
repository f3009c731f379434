/*
 * Opens the board page for a room in a web view, passing the room name as the room query
 * parameter; the chrome client and the key listener both get this activity.
 */
package com.solberix.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.christlobby.chat.R;
import com.solberix.factories.URLFactory;
import com.solberix.utils.SuperActivity;

/**
 * The whiteboard of the room named by the extra ROOM_NAME: the site's board page in a web view.
 */
public class WhiteboardActivity extends SuperActivity {

    ProgressBar progressBar;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        progressBar = (ProgressBar) findViewById(R.id.progressBarPage);
        webView = (WebView) findViewById(R.id.webViewPage);
        // Scripts are off in a WebView by default, so they are turned on for the board page.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links in this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WhiteboardWebChromeClient(this));
        webView.setOnKeyListener(new WhiteboardKeyListener(this));
        // Uri.encode escapes the name, e.g. "My Room" becomes "My%20Room".
        webView.loadUrl(URLFactory.getWhiteBoardURL() + "?room=" + Uri.encode(getIntent().getStringExtra("ROOM_NAME")));
    }
}

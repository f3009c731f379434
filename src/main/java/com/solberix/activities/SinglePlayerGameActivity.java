package com.solberix.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.christlobby.chat.R;
import com.solberix.factories.URLFactory;
import com.solberix.utils.SuperActivity;

/**
 * The site's games page in a web view; a game opened from it plays in full screen.
 */
public class SinglePlayerGameActivity extends SuperActivity {

    String gameUrl;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        gameUrl = URLFactory.getSinglePlayerGameURL();
        webView = (WebView) findViewById(R.id.webViewPage);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new GameWebViewClient(this));
        webView.setWebChromeClient(new GameChromeClient(this));
        webView.loadUrl(gameUrl);
    }
}

/*
 * Web view client for the game screen: when a navigation targets any URL other than the activity's
 * gameUrl, it switches the view to overview mode and hides the action bar, then leaves the loading
 * decision to the default behaviour.
 */
package com.solberix.activities;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class GameWebViewClient extends WebViewClient {

    final SinglePlayerGameActivity activity;


    GameWebViewClient(SinglePlayerGameActivity activity) {

        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(
            WebView view, String url) {

        if (!activity.gameUrl
                .equals(url)) {
            activity.webView
                    .getSettings()
                    .setLoadWithOverviewMode(
                            true);
            activity.getSupportActionBar()
                    .hide();

        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}

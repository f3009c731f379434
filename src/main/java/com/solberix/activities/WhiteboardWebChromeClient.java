/*
 * Mirrors WebView page-load progress on the whiteboard activity's progress bar. The bar shows
 * again when a new load reports less than 100 and hides once progress reaches 100.
 */
package com.solberix.activities;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

class WhiteboardWebChromeClient extends WebChromeClient {
    final WhiteboardActivity activity;

    WhiteboardWebChromeClient(WhiteboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);

        if (progress < 100 && activity.progressBar.getVisibility() == ProgressBar.GONE) {
            activity.progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        activity.progressBar.setProgress(progress);
        if (progress == 100) {
            activity.progressBar.setVisibility(ProgressBar.GONE);
        }
    }
}

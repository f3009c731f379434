/*
 * Makes the back key step back through the whiteboard WebView's history. The event is consumed
 * only on a back key-down that has a page to return to; otherwise returning false lets normal back
 * handling run.
 */
package com.solberix.activities;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

class WhiteboardKeyListener implements View.OnKeyListener {
    final WhiteboardActivity activity;

    WhiteboardKeyListener(WhiteboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The cast holds only when this listener is set on a WebView.
            WebView webView = (WebView) v;
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    break;
            }
        }
        return false;
    }
}

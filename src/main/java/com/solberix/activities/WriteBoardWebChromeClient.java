/*
 * Swallows JavaScript console messages from the write board WebView: the base handler still runs,
 * but returning true marks each message as handled.
 */
package com.solberix.activities;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class WriteBoardWebChromeClient extends WebChromeClient {
    final WriteBoardActivity activity;

    WriteBoardWebChromeClient(WriteBoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        super.onConsoleMessage(consoleMessage);
        return true;
    }
}

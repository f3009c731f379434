/*
 * Chrome client for the game web view that lets the base class see each console message and then
 * returns true, marking it as handled.
 */
package com.solberix.activities;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class GameChromeClient extends WebChromeClient {

    final SinglePlayerGameActivity activity;


    GameChromeClient(SinglePlayerGameActivity activity) {

        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(
            ConsoleMessage consoleMessage) {
        super.onConsoleMessage(consoleMessage);
        return true;
    }
}

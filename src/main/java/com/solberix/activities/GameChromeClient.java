package com.solberix.activities;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Takes the game's console output so the WebView does not log it.
 */
class GameChromeClient extends WebChromeClient {

    final SinglePlayerGameActivity activity;


    GameChromeClient(SinglePlayerGameActivity singleplayergameactivity) {

        activity = singleplayergameactivity;
    }

    @Override
    public boolean onConsoleMessage(
            ConsoleMessage consolemessage) {
        super.onConsoleMessage(consolemessage);
        // True marks the message as handled.
        return true;
    }
}

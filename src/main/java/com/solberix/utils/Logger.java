/*
 * Writes error lines under the tag "Chat"; String.valueOf turns a null message into the text
 * "null".
 */
package com.solberix.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "Chat";

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}

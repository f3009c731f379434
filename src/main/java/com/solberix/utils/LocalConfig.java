/*
 * Reads three build-time resource values through the context held by PreferenceHelper: the
 * white-label flag, the is_cod string and the message limit. Each call reads the resources again,
 * so PreferenceHelper must already have a context.
 */
package com.solberix.utils;

import com.christlobby.chat.R;
import com.solberix.helpers.PreferenceHelper;

/**
 * Build-time settings of this copy of the app, kept in res/values/config.xml: a white-labelled
 * build names whether its site is checked by the site checker (is_cod).
 */
public class LocalConfig {

    public static boolean isWhiteLabelled() {
        return PreferenceHelper.getContext().getResources().getBoolean(R.bool.white_labelled);
    }

    public static String getIsCOD() {
        return PreferenceHelper.getContext().getString(R.string.is_cod);
    }

    public static int getMessageLimit() {
        return PreferenceHelper.getContext().getResources().getInteger(R.integer.message_limit);
    }
}

/*
 * Wraps one private SharedPreferences file, "chat", behind static methods that all need initialize
 * to have run first, since preferences() uses the stored context. Numbers are saved as strings, so
 * get always returns text, and a key that was never saved yields an empty string. searchJsonPhp
 * sends a request whose JsonPhpReply hands the body to JsonPhp.load, saves it under JSON_PHP only
 * when it parses as a config, then reports the outcome.
 */
package com.solberix.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.solberix.factories.URLFactory;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.jsonphp.JsonPhp;

/**
 * The app's saved settings and session keys, and the site's config (jsonphp) fetched from the
 * server. Initialised by each screen (SuperActivity) with the application context.
 */
public class PreferenceHelper {
    private static Context context;

    public static void initialize(Context ctx) {
        // The application context outlives any one screen, so keeping it in a static field holds
        // no activity.
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences("chat", Context.MODE_PRIVATE);
    }

    public static void save(String key, String value) {
        // apply writes to disk in the background and returns at once; a get straight afterwards
        // already sees the new value.
        preferences().edit().putString(key, value).apply();
    }

    public static void save(String key, int value) {
        save(key, String.valueOf(value));
    }

    /** The saved value, or "" when the key was never saved. */
    public static String get(String key) {
        return preferences().getString(key, "");
    }

    public static boolean contains(String key) {
        return preferences().contains(key);
    }

    public static void removeKey(String key) {
        preferences().edit().remove(key).apply();
    }

    /**
     * Fetches the site's config from BASE_URL and COMETCHAT_FOLDER; it becomes JsonPhp's instance
     * and is saved, so that it outlives the process.
     */
    public static void searchJsonPhp(final CometchatCallbacks callbacks) {
        VolleyHelper helper = new VolleyHelper(context, URLFactory.getJsonPhpURL(), new JsonPhpReply(callbacks));
        helper.sendAjax();
    }

    private static class JsonPhpReply implements VolleyAjaxCallbacks {
        private final CometchatCallbacks callbacks;

        JsonPhpReply(CometchatCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void successCallback(String response) {
            // A reply that is not JSON or lacks a config section is neither saved nor made
            // current, and the caller is told it failed.
            if (JsonPhp.load(response)) {
                save("JSON_PHP", response);
                callbacks.successCallback();
            } else {
                callbacks.failCallback();
            }
        }

        @Override
        public void failCallback(String response, boolean isAborted) {
            callbacks.failCallback();
        }
    }
}

/*
 * Keeps one process-wide config built from the server's JSON reply. load replaces the instance
 * only with a reply that parses and has a config section. getInstance falls back to the copy saved
 * under JSON_PHP, then to an empty object, so it never returns null. Section getters build a fresh
 * wrapper on every call, and all but getConfig return null when their section is missing or not an
 * object.
 */
package com.solberix.jsonphp;

import com.solberix.helpers.PreferenceHelper;

import org.json.JSONObject;

/**
 * The site's config (jsonphp): its language strings, colours, settings and mobile login options.
 * A section the reply lacks reads as null.
 */
public class JsonPhp {
    private static JsonPhp instance;

    private final JSONObject json;

    private JsonPhp(JSONObject json) {
        this.json = json;
    }

    /** The config loaded last, or the saved one after a restart, or an empty one. */
    public static synchronized JsonPhp getInstance() {
        if (instance == null && !load(PreferenceHelper.get("JSON_PHP"))) {
            instance = new JsonPhp(new JSONObject());
        }
        return instance;
    }

    /** Makes the reply the current config; false when it is not a config. */
    public static synchronized boolean load(String reply) {
        try {
            JSONObject json = new JSONObject(reply);
            if (!json.has("config")) {
                return false;
            }
            instance = new JsonPhp(json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private JSONObject section(String key) {
        return json.optJSONObject(key);
    }

    public Config getConfig() {
        // Never null: a missing config section yields a wrapper over an empty object, whose
        // getters return null.
        return new Config(section("config") == null ? new JSONObject() : section("config"));
    }

    public Lang getLang() {
        return section("lang") == null ? null : new Lang(section("lang"));
    }

    public MobileConfig getMobileConfig() {
        return section("mobile_config") == null ? null : new MobileConfig(section("mobile_config"));
    }

    public NewMobile getNewMobile() {
        return section("new_mobile") == null ? null : new NewMobile(section("new_mobile"));
    }

    public MobileTheme getMobileTheme() {
        return section("mobile_theme") == null ? null : new MobileTheme(section("mobile_theme"));
    }

    public Css getCss() {
        return section("css") == null ? null : new Css(section("css"));
    }
}

/*
 * Reads the mobile_theme section's colours as raw strings; no colour is parsed or checked here, so
 * a missing value arrives as null.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * The site's colours for the app's screens, as "#RRGGBB" strings.
 */
public class MobileTheme extends JsonPart {

    MobileTheme(JSONObject json) {
        super(json);
    }

    public String getLoginButton() {
        return text("login_button");
    }

    public String getLoginButtonText() {
        return text("login_button_text");
    }

    public String getLoginText() {
        return text("login_text");
    }

    public String getActionbarColor() {
        return text("actionbar_color");
    }
}

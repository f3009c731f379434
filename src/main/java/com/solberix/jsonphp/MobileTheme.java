package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * The colours the site chose for the app.
 */
public class MobileTheme extends JsonPart {

    MobileTheme(JSONObject json) {
        super(json);
    }

    public String getActionbarColor() {
        return text("actionbar_color");
    }
}

/*
 * Reads the login switches of the mobile_config section as raw strings; nothing is parsed to a
 * number here, and a switch the site leaves out reads as null rather than "0".
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * Which logins the site offers the app: "1" enables one (phone number also "2").
 */
public class MobileConfig extends JsonPart {

    MobileConfig(JSONObject json) {
        super(json);
    }

    public String getPhoneNumberEnabled() {
        return text("phone_number_enabled");
    }

    public String getUsernamePasswordEnabled() {
        return text("username_password_enabled");
    }

    public String getSocialAuthEnabled() {
        return text("social_auth_enabled");
    }

    public String getGuestEnabled() {
        return text("guest_enabled");
    }
}

/*
 * Wraps the new_mobile section and hands out one wrapper per screen: verify, common, phone,
 * profile and invite. Verify is a top-level class in this package, while the others are nested
 * here. screen uses an empty object for a missing or non-object entry, so every screen getter
 * returns a usable wrapper whose text getters then return null.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * The site's texts for the phone number login screens, in one section per screen.
 */
public class NewMobile extends JsonPart {

    NewMobile(JSONObject json) {
        super(json);
    }

    private JSONObject screen(String key) {
        return json.optJSONObject(key) == null ? new JSONObject() : json.optJSONObject(key);
    }

    /**
     * A new wrapper is built on each call, over the JSONObject held in this section.
     */
    public Verify getVerify() {
        return new Verify(screen("verify"));
    }

    public Common getCommon() {
        return new Common(screen("common"));
    }

    public Phone getPhone() {
        return new Phone(screen("phone"));
    }

    public Profile getProfile() {
        return new Profile(screen("profile"));
    }

    public Invite getInvite() {
        return new Invite(screen("invite"));
    }

    public static class Invite extends JsonPart {

        Invite(JSONObject json) {
            super(json);
        }

        public String getContactsHint() {
            return text("contacts_hint");
        }
    }

    public static class Common extends JsonPart {

        Common(JSONObject json) {
            super(json);
        }

        public String getCompleteAction() {
            return text("complete_action");
        }
    }

    public static class Phone extends JsonPart {

        Phone(JSONObject json) {
            super(json);
        }

        public String getInvalidPhone() {
            return text("invalid_phone");
        }
    }

    public static class Profile extends JsonPart {

        Profile(JSONObject json) {
            super(json);
        }

        public String getLoader() {
            return text("loader");
        }

        public String getErrUsername() {
            return text("err_username");
        }
    }
}

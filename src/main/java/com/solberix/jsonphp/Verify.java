/*
 * Texts of the verification screen, read from the object NewMobile.getVerify passes in, which is
 * never null; each getter returns null for a key the site leaves out.
 */
package com.solberix.jsonphp;

import org.json.JSONObject;

/**
 * The site's texts for the verification code screen.
 */
public class Verify extends JsonPart {

    Verify(JSONObject json) {
        super(json);
    }

    public String getFieldHint() {
        return text("field_hint");
    }

    public String getResendButton() {
        return text("resend_button");
    }

    public String getVerifyButton() {
        return text("verify_button");
    }

    public String getActionbar() {
        return text("actionbar");
    }
}

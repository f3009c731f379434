/*
 * Click handler for the guest login button. It checks the name and posts the guest login, and
 * GuestNameLoginCallback receives the answer.
 */
package com.solberix.activities;

import android.text.TextUtils;
import android.view.View;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Lang;

/**
 * Logs in as a guest under the name typed; an empty name is marked instead.
 */
class GuestNameSubmitListener implements View.OnClickListener {
    final GuestLoginActivity activity;

    GuestNameSubmitListener(GuestLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Trimmed first, so a name of only spaces counts as empty and is rejected.
        String guestName = activity.guestNameField.getText().toString().trim();
        if (TextUtils.isEmpty(guestName)) {
            Lang lang = JsonPhp.getInstance().getLang();
            // Uses the site's own text when the config has it, else the English default.
            activity.guestNameField.setError(lang != null && lang.getMobile().get149() != null ? lang.getMobile().get149() : "Please enter guest name");
            return;
        }
        // Progress starts only after validation passes, so an empty name never disables the
        // button.
        activity.showProgress();
        VolleyHelper volleyHelper = new VolleyHelper(activity, URLFactory.getLoginURL(), new GuestNameLoginCallback(activity));
        volleyHelper.addNameValuePair("username", guestName);
        // The same login URL as the password login. This flag and the missing password make it a
        // guest login.
        volleyHelper.addNameValuePair("guest_login", "1");
        volleyHelper.sendAjax();
    }
}

/*
 * Sends the last-seen setting to the server whenever its switch toggles. The checked state goes to
 * LastSeenResponseCallback, which persists the result or reverts the switch.
 */
package com.solberix.activities;

import android.widget.CompoundButton;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;

class LastSeenCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ChatSettingsActivity activity;

    LastSeenCheckListener(ChatSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        VolleyHelper volleyHelper = new VolleyHelper(activity.getApplicationContext(),
                URLFactory.getLastSeenSettingRequestURL(),
                new LastSeenResponseCallback(this, isChecked));
        // The request flag is the inverse of the switch state: checked sends "false" and unchecked
        // sends "true".
        activity.lastSeenSetting = String.valueOf(!isChecked);
        volleyHelper.addNameValuePair("lastseenSettingsFlag", activity.lastSeenSetting);
        volleyHelper.sendAjax();
    }
}

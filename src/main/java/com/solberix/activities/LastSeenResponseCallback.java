/*
 * Completes a last-seen setting request. Success stores the outcome in preferences and on the
 * settings activity; failure puts the switch back to its state before the tap.
 */
package com.solberix.activities;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;

class LastSeenResponseCallback implements VolleyAjaxCallbacks {
    final LastSeenCheckListener outer;
    final boolean hide;

    LastSeenResponseCallback(LastSeenCheckListener outer, boolean hide) {
        this.outer = outer;
        this.hide = hide;
    }

    @Override
    public void successCallback(String response) {
        // hide holds the switch's checked state from the tap: checked saves "1" and sets the
        // activity field to "true", unchecked saves "0" and "false".
        if (hide) {
            PreferenceHelper.save("LAST_SEEN_SETTING", "1");
            outer.activity.lastSeenSetting = "true";
        } else {
            PreferenceHelper.save("LAST_SEEN_SETTING", "0");
            outer.activity.lastSeenSetting = "false";
        }
    }

    @Override
    public void failCallback(String result, boolean isNetError) {
        // Failure restores the opposite of hide, which is the state the switch had before it was
        // toggled; the same listener is reattached afterward.
        outer.activity.lastSeenSwitch.setOnCheckedChangeListener(null);
        if (hide) {
            // Reverting the switch with the change listener detached sends no second request.
            outer.activity.lastSeenSwitch.setChecked(false);
        } else {
            outer.activity.lastSeenSwitch.setChecked(true);
        }
        outer.activity.lastSeenSwitch.setOnCheckedChangeListener(outer);
    }
}

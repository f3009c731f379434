package com.solberix.activities;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;

/**
 * Saves the confirmed last seen choice on success, or puts the switch back where it was on
 * failure.
 */
class LastSeenResponseCallback implements VolleyAjaxCallbacks {
    final LastSeenCheckListener outer;
    final boolean flag;

    LastSeenResponseCallback(LastSeenCheckListener outer, boolean flag) {
        this.outer = outer;
        this.flag = flag;
    }

    @Override
    public void successCallback(String response) {
        if (flag) {
            PreferenceHelper.save("LAST_SEEN_SETTING", "1");
            outer.activity.lastSeenSetting = "true";
        } else {
            PreferenceHelper.save("LAST_SEEN_SETTING", "0");
            outer.activity.lastSeenSetting = "false";
        }
    }

    @Override
    public void failCallback(String result, boolean isNetError) {
        outer.activity.lastSeenSwitch.setOnCheckedChangeListener(null);
        if (flag) {
            // Reverting the switch with the change listener detached sends no second request.
            outer.activity.lastSeenSwitch.setChecked(false);
        } else {
            outer.activity.lastSeenSwitch.setChecked(true);
        }
        outer.activity.lastSeenSwitch.setOnCheckedChangeListener(outer);
    }
}

/*
 * Stores the notification switch as "1" or "0" under NOTIFICATION_ON, then lets the settings
 * activity update its dependent options with the same boolean.
 */
package com.solberix.activities;

import android.widget.CompoundButton;

import com.solberix.helpers.PreferenceHelper;

class NotificationCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ChatSettingsActivity activity;

    NotificationCheckListener(ChatSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            PreferenceHelper.save("NOTIFICATION_ON", "1");
            activity.updateNotificationOptions(true);
        } else {
            PreferenceHelper.save("NOTIFICATION_ON", "0");
            activity.updateNotificationOptions(false);
        }
    }
}

package com.solberix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.christlobby.chat.R;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.utils.SuperActivity;

/**
 * The chat settings, opened from the settings tab: notifications on or off (with the options that
 * depend on them), and whether the user hides the last seen time from others (kept by the server).
 */
public class ChatSettingsActivity extends SuperActivity {

    CompoundButton notificationSwitch, lastSeenSwitch;
    /** The options that only count while notifications are on. */
    View notificationOptions;
    String lastSeenSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_settings);
        setActionBarTitle(getString(R.string.settings_chat));
        notificationSwitch = (CompoundButton) findViewById(R.id.switchNotifications);
        notificationOptions = findViewById(R.id.checkBoxNotificationSound);
        lastSeenSwitch = (CompoundButton) findViewById(R.id.switchHideLastSeen);

        boolean notificationsOn = !"0".equals(PreferenceHelper.get("NOTIFICATION_ON"));
        notificationSwitch.setChecked(notificationsOn);
        updateNotificationOptions(notificationsOn);
        lastSeenSwitch.setChecked("1".equals(PreferenceHelper.get("LAST_SEEN_SETTING")));
        notificationSwitch.setOnCheckedChangeListener(new NotificationCheckListener(this));
        lastSeenSwitch.setOnCheckedChangeListener(new LastSeenCheckListener(this));
    }

    /** The options that depend on notifications can be changed only while they are on. */
    void updateNotificationOptions(boolean enabled) {
        notificationOptions.setEnabled(enabled);
        notificationOptions.setAlpha(enabled ? 1.0f : 0.5f);
    }
}

/*
 * Refreshes the settings screen's status message text when a broadcast carries the
 * REFRESH_USER_STATUS extra. The text comes from the session first, then from saved preferences,
 * then from a default string resource.
 */
package com.solberix.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.christlobby.chat.R;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.utils.SessionData;

class StatusRefreshReceiver extends BroadcastReceiver {

    final SettingsFragment fragment;

    StatusRefreshReceiver(final SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without this key are ignored even if they reach this receiver.
        if (intent.getExtras().containsKey("REFRESH_USER_STATUS")) {
            //change status if it is not null
            if (SessionData.getInstance().getStatusMessage() != null) {
                // Html.fromHtml renders any markup in the stored message instead of showing the
                // tags.
                fragment.statusMessageField.setText(Html.fromHtml(SessionData.getInstance().getStatusMessage()));
            }
            else if (PreferenceHelper.contains("STATUS_MESSAGE")) {
                fragment.statusMessageField.setText(Html.fromHtml(PreferenceHelper.get("STATUS_MESSAGE")));
            }
            else {
                fragment.statusMessageField.setText(R.string.default_status_message);
            }
        }
    }
}

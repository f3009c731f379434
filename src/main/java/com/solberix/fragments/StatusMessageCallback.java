/*
 * Handles the reply to a status message update from a settings dialog. On success it shows the new
 * text and stores it in the session and in preferences, then closes the dialog.
 */
package com.solberix.fragments;

import android.app.AlertDialog;
import android.widget.Toast;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.SessionData;

class StatusMessageCallback implements VolleyAjaxCallbacks {

    final SettingsFragment fragment;
    final String statusMessage;
    final AlertDialog dialog;

    StatusMessageCallback(final SettingsFragment fragment, final String statusMessage, final AlertDialog dialog) {
        this.fragment = fragment;
        this.statusMessage = statusMessage;
        this.dialog = dialog;
    }

    @Override
    public void successCallback(String response) {
        // Setting this session flag to "1" marks the user info as changed.
        SessionData.getInstance().setUserInfoHeartBeatFlag("1");
        fragment.statusMessageField.setText(statusMessage);
        SessionData.getInstance().setStatusMessage(statusMessage);
        PreferenceHelper.save("STATUS_MESSAGE", statusMessage);
        dialog.dismiss();
    }

    @Override
    public void failCallback(String response, boolean retry) {
        // A failure without retry leaves the dialog open and shows no message.
        if (retry) {
            Toast.makeText(fragment.getActivity(), "Please check your internet connection", Toast.LENGTH_LONG).show();
            dialog.dismiss();
        }
    }
}

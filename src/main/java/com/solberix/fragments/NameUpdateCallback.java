/*
 * Handles the reply to a name change request made from a settings dialog. On success it shows the
 * new name and stores it in the session and in preferences, then closes the dialog.
 */
package com.solberix.fragments;

import android.app.AlertDialog;
import android.widget.Toast;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.SessionData;

class NameUpdateCallback implements VolleyAjaxCallbacks {

    final SettingsFragment fragment;
    final String name;
    final AlertDialog dialog;

    NameUpdateCallback(final SettingsFragment fragment, final String name, final AlertDialog dialog) {
        this.fragment = fragment;
        this.name = name;
        this.dialog = dialog;
    }

    @Override
    public void successCallback(String response) {
        // Setting this session flag to "1" marks the user info as changed.
        SessionData.getInstance().setUserInfoHeartBeatFlag("1");
        fragment.userNameField.setText(name);
        SessionData.getInstance().setName(name);
        PreferenceHelper.save("USER_NAME", name);
        dialog.dismiss();
    }

    @Override
    public void failCallback(String response, boolean retry) {
        // When retry is false nothing happens, so the dialog stays open.
        if (retry) {
            Toast.makeText(fragment.getActivity(), "Please check your internet connection", Toast.LENGTH_LONG).show();
            dialog.dismiss();
        }
    }
}

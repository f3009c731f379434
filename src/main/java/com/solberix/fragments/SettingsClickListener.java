/*
 * One listener is shared by every row of the settings tab, and rows are told apart by view id. The
 * avatar, name, status, status-message and language rows call back into the fragment; any other id
 * starts a screen.
 */
package com.solberix.fragments;

import android.content.Intent;
import android.view.View;

import com.christlobby.chat.R;
import com.solberix.activities.ChatSettingsActivity;
import com.solberix.activities.UnblockuserActivity;
import com.solberix.activities.WallpaperActivity;

/**
 * A tap on a row of the settings opens its dialog or its screen.
 */
class SettingsClickListener implements View.OnClickListener {

    final SettingsFragment fragment;

    SettingsClickListener(final SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imageViewSettingsAvatar) {
            fragment.pickAvatar();
        } else if (id == R.id.textViewSettingsName) {
            fragment.showTextDialog(true);
        } else if (id == R.id.textViewSettingsStatus) {
            fragment.showStatusDialog();
        } else if (id == R.id.textViewSettingsStatusMessage) {
            fragment.showTextDialog(false);
        } else if (id == R.id.textViewSettingsLanguage) {
            fragment.showLanguageDialog();
        } else {
            // The wallpaper screen is the fallback, so any id not matched above opens it, not only
            // the wallpaper row. A new row needs its own branch.
            Class<?> screen = id == R.id.textViewSettingsChat ? ChatSettingsActivity.class
                    : id == R.id.textViewSettingsBlockedUsers ? UnblockuserActivity.class : WallpaperActivity.class;
            fragment.startActivity(new Intent(fragment.getActivity(), screen));
        }
    }
}

/*
 * Handles the success and failure of an avatar upload. Both handlers reach back into the settings
 * fragment that started it, for the picture's path and the avatar view.
 */
package com.solberix.fragments;

import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.christlobby.chat.R;
import com.solberix.interfaces.CometchatCallbacks;

/**
 * Shows the uploaded picture as the avatar once the server took it, or says that it did not.
 */
class AvatarChangeCallbacks implements CometchatCallbacks {

    final SettingsFragment fragment;

    AvatarChangeCallbacks(final SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void successCallback() {
        // Decodes the local file at imageUri rather than fetching anything from the server, so
        // imageUri must still point at the uploaded picture when this runs.
        fragment.avatarView.setImageBitmap(BitmapFactory.decodeFile(fragment.imageUri.getPath()));
    }

    @Override
    public void failCallback() {
        Toast.makeText(fragment.getActivity(), R.string.settings_avatar_failed, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Saves the language the user picks from a list dialog and then closes the dialog.
 */
package com.solberix.fragments;

import android.content.DialogInterface;

import com.solberix.helpers.PreferenceHelper;

class LanguageSelectListener implements DialogInterface.OnClickListener {

    final SettingsFragment fragment;
    private String selectedLanguage;

    LanguageSelectListener(final SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row, so fragment.languages must be in the same order as the dialog's
        // items.
        selectedLanguage = fragment.languages[which];
        PreferenceHelper.save("SELECTED_LANGUAGE_ONO", selectedLanguage);
        dialog.dismiss();
    }
}

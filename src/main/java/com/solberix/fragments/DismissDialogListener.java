/*
 * A dialog button listener that closes its dialog whichever button was pressed.
 */
package com.solberix.fragments;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    final SettingsFragment fragment;

    DismissDialogListener(final SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

/*
 * Builds and shows a yes/no dialog as soon as it is constructed. Both buttons call onClick, which
 * passes the answer to one of the two response methods.
 */
package com.solberix.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks the user to confirm an action, with a yes and a no button; a subclass acts on the answer
 * after the base handling, which closes the dialog.
 */
public class ConfirmationWindow implements DialogInterface.OnClickListener {

    private final AlertDialog dialog;

    public ConfirmationWindow(Context context, String title, String message) {
        // Both buttons use this object as their listener, so every answer reaches onClick.
        dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, this).create();
        // Constructing the object is enough to show the dialog.
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Any button other than the positive one counts as a no.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            setPositiveResponse();
        } else {
            setNegativeResponse();
        }
    }

    /**
     * A subclass that overrides this method must call super, or the dialog stays open.
     */
    protected void setPositiveResponse() {
        dialog.dismiss();
    }

    protected void setNegativeResponse() {
        dialog.dismiss();
    }
}

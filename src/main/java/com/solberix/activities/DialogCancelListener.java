/*
 * Dismisses the error dialog that DomainCheckCallback builds when its OK button is pressed. The
 * parent reference is stored but never read here.
 */
package com.solberix.activities;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
    final DomainCheckCallback parent;

    DialogCancelListener(DomainCheckCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}

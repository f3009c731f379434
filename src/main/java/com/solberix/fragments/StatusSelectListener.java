/*
 * Sends the status the user picks in a dialog to the server and closes the dialog. The chosen
 * status and its paired message stay in fields that StatusSendCallback reads when the reply
 * arrives.
 */
package com.solberix.fragments;

import android.content.DialogInterface;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;

class StatusSelectListener implements DialogInterface.OnClickListener {

    final SettingsFragment fragment;
    final String[] statuses;
    /**
     * Shared with StatusSendCallback, which sets it while checking messages and resets it to false
     * afterwards.
     */
    boolean messageMatched;
    String status, statusMessage;

    StatusSelectListener(final SettingsFragment fragment, final String[] statuses) {
        this.fragment = fragment;
        this.statuses = statuses;
        messageMatched = false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        status = statuses[which];
        // The same index is used for both arrays, so statuses and fragment.statusMessages must
        // line up entry by entry.
        statusMessage = fragment.statusMessages[which];

        //send status modification request
        VolleyHelper helper = new VolleyHelper(fragment.getActivity(), URLFactory.getSendOneToOneMessageURL(), new StatusSendCallback(this));
        helper.addNameValuePair("status", status);
        helper.sendAjax();
        dialog.dismiss();
    }
}

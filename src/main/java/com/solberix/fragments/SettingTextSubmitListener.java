/*
 * Handles the positive button of the name or status-message dialog. SettingsFragment wires this
 * listener in by hand, so a refused name can leave the dialog open. It builds one request from the
 * trimmed text and passes the dialog and the text to the callback that receives the reply.
 */
package com.solberix.fragments;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.christlobby.chat.R;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;

/**
 * Sends the typed name (name true) or status message to the server; its callback applies it once
 * the server accepted it. An empty name is refused here and the dialog stays open.
 */
class SettingTextSubmitListener implements View.OnClickListener {

    final SettingsFragment fragment;
    final AlertDialog dialog;
    final EditText field;
    final boolean name;

    SettingTextSubmitListener(final SettingsFragment fragment, final AlertDialog dialog, final EditText field, final boolean name) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.field = field;
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        // The text is trimmed before both the empty check and the send, so a name made only of
        // spaces counts as empty.
        String text = field.getText().toString().trim();
        VolleyHelper helper;
        // A status message may be empty; only a name is checked.
        if (!name) {
            helper = new VolleyHelper(fragment.getActivity(), URLFactory.getSendOneToOneMessageURL(), new StatusMessageCallback(fragment, text, dialog));
            helper.addNameValuePair("statusmessage", text);
        } else if (text.isEmpty()) {
            Toast.makeText(fragment.getActivity(), R.string.settings_empty_name, Toast.LENGTH_SHORT).show();
            return;
        } else {
            helper = new VolleyHelper(fragment.getActivity(), URLFactory.getChangeNameURL(), new NameUpdateCallback(fragment, text, dialog));
            helper.addNameValuePair("name", text);
        }
        helper.sendAjax();
    }
}

/*
 * Shows the password label and field only when the chatroom type spinner is at position 1, setting
 * the label from the chatroom language strings and focusing the field. Any other position hides
 * both with GONE, so they take no layout space.
 */
package com.solberix.activities;

import android.view.View;
import android.widget.AdapterView;

import com.solberix.jsonphp.JsonPhp;

/**
 * Listener for chatroom type spinner.
 */
class ChatroomTypeSpinnerListener implements AdapterView.OnItemSelectedListener {
    final CreateChatroomActivity activity;

    ChatroomTypeSpinnerListener(CreateChatroomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 1 is the same type that CreateChatroomSubmitListener treats as needing a
        // password.
        if (position == 1) {
            activity.passwordLabel.setVisibility(View.VISIBLE);
            activity.passwordField.setVisibility(View.VISIBLE);
            activity.passwordLabel.setText(JsonPhp.getInstance().getLang().getChatrooms().get32());
            activity.passwordField.requestFocus();
        } else {
            activity.passwordField.setVisibility(View.GONE);
            activity.passwordLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

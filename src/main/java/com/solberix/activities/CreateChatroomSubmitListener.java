/*
 * Checks the create-chatroom form on click. It trims the name and password, records the spinner
 * position as the type string, and calls createChatroom only when the name is non-empty and, for
 * type "1", the password is non-empty too. Invalid input clears the offending field and shows an
 * error on it instead of sending anything.
 */
package com.solberix.activities;

import android.view.View;

/*
implementing logic for create button*/
class CreateChatroomSubmitListener implements View.OnClickListener {
    final CreateChatroomActivity activity;

    CreateChatroomSubmitListener(CreateChatroomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The trimmed values are stored back on the activity, so a name of "   " counts as empty.
        activity.chatroomName = activity.nameField.getText().toString().trim();
        activity.chatroomPassword = activity.passwordField.getText().toString().trim();
        activity.chatroomType = String.valueOf(activity.typeSpinner.getSelectedItemPosition());
        if (!activity.chatroomName.isEmpty()) {
            if (activity.chatroomType.equals(String.valueOf(1))) {
                if (!activity.chatroomPassword.isEmpty()) {
                    activity.createChatroom(activity.chatroomName, activity.chatroomPassword, activity.chatroomType);
                } else {
                    activity.passwordField.setText("");
                    activity.passwordField.setError(activity.chatroomLang.get26());
                }
            } else {
                // Other types send the password as typed, even when it is empty.
                activity.createChatroom(activity.chatroomName, activity.chatroomPassword, activity.chatroomType);
            }
        } else {
            activity.nameField.setText("");
            activity.nameField.setError(activity.chatroomLang.get50());
        }
    }
}

/*
 * Applies a status change after the server accepts it. The new status is saved and applied to the
 * fragment. The status message follows the new status only when the current message is one of the
 * preset ones.
 */
package com.solberix.fragments;

import android.widget.Toast;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;

class StatusSendCallback implements VolleyAjaxCallbacks {

    final StatusSelectListener listener;

    StatusSendCallback(final StatusSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void successCallback(String response) {
        PreferenceHelper.save("STATUS", listener.status);
        Logger.error("new status " + listener.status);
        listener.fragment.applyStatus(listener.status);
        String currentStatusInSession = SessionData.getInstance().getStatusMessage();
        // Only the first three preset messages are checked, so statusMessages needs at least three
        // entries. For example, if the session holds statusMessages[1] and the user picked index
        // 2, the shown and stored message becomes statusMessages[2]. A custom message is kept as
        // it is.
        for (int i = 0; i < 3; i++) {
            if (currentStatusInSession != null && currentStatusInSession.equals(listener.fragment.statusMessages[i])) {
                listener.messageMatched = true;
            }
        }
        if (listener.messageMatched) {
            listener.fragment.statusMessageField.setText(listener.statusMessage);
            SessionData.getInstance().setStatusMessage(listener.statusMessage);
        }
        else {
            listener.fragment.statusMessageField.setText(SessionData.getInstance().getStatusMessage());
        }
        SessionData.getInstance().setStatus(listener.status);
        // This saves the session message after any replacement, so preferences match what is on
        // screen.
        PreferenceHelper.save("STATUS_MESSAGE", SessionData.getInstance().getStatusMessage());
        // Resetting the flag makes the next status change start unmatched.
        listener.messageMatched = false;
    }

    @Override
    public void failCallback(String response, boolean retry) {
        if (retry) {
            Toast.makeText(listener.fragment.getActivity(), "Please check your internet connection", Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Handles the server's reply to a domain check started from the URL screen, reaching the activity
 * through the listener chain. A reply holding a "failed" object becomes a modal error dialog and
 * the URL field is unlocked. Otherwise the "success" object supplies the redirect URL and two
 * flags. These travel in a RedirectCallback given to PreferenceHelper.searchJsonPhp, so the next
 * screen is chosen only after that search finishes. A network failure restores the submit button
 * and the input.
 */
package com.solberix.activities;

import android.app.AlertDialog;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.Logger;

import org.json.JSONObject;

class DomainCheckCallback implements VolleyAjaxCallbacks {
    final DomainCheckListener parent;

    DomainCheckCallback(DomainCheckListener parent) {
        this.parent = parent;
    }

    @Override
    public void successCallback(String response) {
        // Any parse error is printed and swallowed, such as a reply that is not JSON or has
        // neither key. The progress and the disabled input are then left as they were.
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.has("failed")) {
                JSONObject failed = obj.getJSONObject("failed");
                String message;
                if (failed.has("message")) {
                    message = failed.getString("message");
                } else {
                    // A "failed" object without a message still shows the dialog, using this
                    // fallback text.
                    message = "Error Message";
                }
                final AlertDialog.Builder dialog = new AlertDialog.Builder(parent.parent.activity);
                dialog.setTitle("Error");
                dialog.setMessage(message);
                // The dialog is not cancelable, so only the OK button, handled by
                // DialogCancelListener, closes it.
                dialog.setCancelable(false);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setNegativeButton("OK", new DialogCancelListener(this));
                dialog.show();
                parent.parent.activity.urlInput.setEnabled(true);
                parent.parent.activity.hideProgress();
            } else {
                JSONObject success = obj.getJSONObject("success");
                String redirectUrl;
                if (success.has("redirect_url")) {
                    redirectUrl = "http://" + success.getString("redirect_url");
                } else {
                    redirectUrl = null;
                }
                int useCcauth;
                if (success.has("use_ccauth")) {
                    // Both flags default to 0 when absent; only the value 1 changes the target
                    // screen in RedirectCallback.
                    useCcauth = success.getInt("use_ccauth");
                } else {
                    useCcauth = 0;
                }
                int guestMode;
                if (success.has("guest_mode")) {
                    guestMode = success.getInt("guest_mode");
                } else {
                    guestMode = 0;
                }
                if (success.has("version")) {
                    // VERSION_CODE_VALUE is saved only when the server sends a version; otherwise
                    // this code leaves any earlier stored value untouched.
                    PreferenceHelper.save("VERSION_CODE_VALUE", success.getString("version"));
                }

                PreferenceHelper.searchJsonPhp(new RedirectCallback(this, useCcauth, guestMode, redirectUrl));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
        // Restores the form so the user can submit again.
        parent.parent.activity.submitButton.setEnabled(true);
        // Without a connection this runs before the submit shows the progress, which then stays hidden.
        parent.parent.activity.progressSuppressed = !parent.parent.activity.progressView.isSpinning();
        parent.parent.activity.urlInput.setEnabled(true);
        parent.parent.activity.hideProgress();
        Logger.error("No Internet");
    }
}

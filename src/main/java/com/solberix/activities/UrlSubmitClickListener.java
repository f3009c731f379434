/*
 * Handles the URL screen's submit button after hiding the keyboard. In mode 1 it normalises the
 * typed site URL and stores it as INITIAL_URL. It then either runs a domain check answered through
 * DomainCheckListener, or stores the URL as BASE_URL and calls searchJsonPhp with JsonPhpCallback.
 * In other modes it logs in as a guest against a fixed demo server, and GuestLoginListener
 * receives the reply. Submit stays disabled until a callback re-enables it.
 */
package com.solberix.activities;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.LoginHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.utils.LocalConfig;
import com.solberix.utils.SessionData;

class UrlSubmitClickListener implements View.OnClickListener {
    final UrlInitializerActivity activity;

    UrlSubmitClickListener(UrlInitializerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.submitButton.getApplicationWindowToken(), 0);
        // mode 1: site URL entry, otherwise guest login on the demo server
        if (activity.loginMode == 1) {
            activity.url = activity.urlInput.getText().toString().trim();
            activity.urlInput.setError(null);
            // Input that is empty after trimming, e.g. only spaces, sends no request and takes the
            // error branch below.
            if (!TextUtils.isEmpty(activity.url)) {
                if (!activity.url.endsWith("/")) {
                    UrlInitializerActivity.appendToUrl(activity, "/");
                }
                if (!activity.url.contains("http://") && !activity.url.contains("https://")) {
                    activity.url = "http://" + activity.url;
                }
                // Saved before any request, so it stays stored even if the check then fails.
                PreferenceHelper.save("INITIAL_URL", activity.url);
                activity.submitButton.setEnabled(false);
                boolean isCOD;
                // White-labelled builds run the domain check only when getIsCOD is "1"; all other
                // builds always run it.
                if (LocalConfig.isWhiteLabelled()) {
                    isCOD = !LocalConfig.getIsCOD().isEmpty() && LocalConfig.getIsCOD().equals("1");
                } else {
                    isCOD = true;
                }
                if (isCOD) {
                    // The check starts before the spinner, so a failure reported during this call
                    // sets progressSuppressed first. The flag is read once and then cleared for
                    // the next submit.
                    LoginHelper.checkDomain(activity, activity.url, new DomainCheckListener(this));
                    if (!activity.progressSuppressed) {
                        activity.progressView.setVisibility(View.VISIBLE);
                        activity.progressView.spin();
                        // The input stays locked while spinning; every callback path unlocks it
                        // again.
                        activity.urlInput.setEnabled(false);
                    }
                    activity.progressSuppressed = false;
                } else {
                    // On this path the URL itself becomes BASE_URL, with an empty
                    // COMETCHAT_FOLDER, and no spinner is started.
                    PreferenceHelper.save("BASE_URL", activity.url);
                    PreferenceHelper.save("COMETCHAT_FOLDER", "");
                    PreferenceHelper.searchJsonPhp(new JsonPhpCallback(this));
                }
            } else {
                // The fixed text is used when no language pack is loaded.
                if (activity.language != null) {
                    activity.urlInput.setError(activity.language.getMobile().get48());
                } else {
                    activity.urlInput.setError("CometChat was not found on this website. Please check the URL.");
                }
                activity.hideProgress();
                activity.urlInput.requestFocus();
                activity.urlInput.setEnabled(true);
            }
        } else {
            // The demo settings are saved before the name is checked, so they persist even when
            // the guest name is empty.
            PreferenceHelper.save("BASE_URL", "https://chat.demo.example");
            PreferenceHelper.save("COMETCHAT_FOLDER", "");
            PreferenceHelper.save("LOGGED_IN_AS_DEMO", "1");
            String guestName = activity.urlInput.getText().toString().trim();
            if (TextUtils.isEmpty(guestName)) {
                if (activity.mobileLanguage != null && activity.mobileLanguage.get149() != null) {
                    activity.urlInput.setError(activity.mobileLanguage.get149());
                } else {
                    activity.urlInput.setError("Please enter guest name");
                }
                activity.hideProgress();
            } else {
                // Unlike the domain-check path, the spinner is shown here without checking
                // progressSuppressed.
                activity.progressView.setVisibility(View.VISIBLE);
                activity.progressView.spin();
                imm.hideSoftInputFromWindow(activity.submitButton.getApplicationWindowToken(), 0);
                activity.submitButton.setEnabled(false);
                VolleyHelper vh = new VolleyHelper(activity.getApplicationContext(), URLFactory.getLoginURL(), new GuestLoginListener(this, guestName));
                // Stored base data is cleared both in the session and in preferences before the
                // login request goes out.
                SessionData.getInstance().setBaseData("");
                PreferenceHelper.save("BASE_DATA", "");
                vh.addNameValuePair("username", guestName);
                // The typed name is sent as the username together with the fixed guestPassword,
                // and guest_login is set to 1.
                vh.addNameValuePair("password", UrlInitializerActivity.guestPassword);
                vh.addNameValuePair("guest_login", "1");
                vh.sendAjax();
            }
        }
    }
}

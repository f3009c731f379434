/*
 * Login screen for username and password. attemptLogin checks the fields, posts them to the login
 * URL and shows a progress dialog, and LoginReplyListener handles the answer. The static progress
 * dialog lets onLoginCompleted close it from any caller. showLoginError and hideProgressDialog
 * both go through onLoginCompleted. When the config allows them, links to the guest, social and
 * phone logins are set up. When LOGGED_IN is "1", the config is fetched at once and
 * LoginCometchatCallbacks continues without the form.
 */
package com.solberix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;

import com.christlobby.chat.R;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.MobileConfig;
import com.solberix.utils.SuperActivity;

/**
 * Username and password login, with links to the other logins that the site's config enables.
 * A user whose session is already kept goes straight on to the main screen.
 */
public class LoginActivity extends SuperActivity {
    /** The progress dialog of the login under way; static, so that onLoginCompleted can close it. */
    private static ProgressDialog progressDialog;

    EditText usernameField;
    EditText passwordField;
    Button loginButton;
    View loginLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameField = (EditText) findViewById(R.id.editTextUsername);
        passwordField = (EditText) findViewById(R.id.editTextPassword);
        loginButton = (Button) findViewById(R.id.buttonLogin);
        loginLayout = findViewById(R.id.loginLayout);

        loginButton.setOnClickListener(new LoginButtonListener(this));
        findViewById(R.id.imageViewBottomBack).setOnClickListener(new LoginBackListener(this));
        findViewById(R.id.textViewBottomBack).setOnClickListener(new LoginBackButtonListener(this));
        MobileConfig config = JsonPhp.getInstance().getMobileConfig();
        // Without a config, none of the three links is set up here, and they stay as the layout
        // defines them.
        if (config != null) {
            showLink(R.id.textViewGuestLogin, "1".equals(config.getGuestEnabled()), new OpenGuestLoginListener(this));
            showLink(R.id.textViewSocialAuth, "1".equals(config.getSocialAuthEnabled()), new OpenSocialAuthListener(this));
            // The phone login link is enabled for either "1" or "2".
            showLink(R.id.textViewPhoneLogin, "1".equals(config.getPhoneNumberEnabled()) || "2".equals(config.getPhoneNumberEnabled()),
                    new OpenPhoneLoginListener(this));
        }

        // The logo fades in first; LoginFadeInListener then fades the form in.
        Animation logoFadeIn = new AlphaAnimation(0.00f, 1.00f);
        // The fade lasts 600 ms. LoginFadeInListener starts the form's fade when it ends.
        logoFadeIn.setDuration(600);
        logoFadeIn.setAnimationListener(new LoginFadeInListener(this));
        findViewById(R.id.imageViewLogo).startAnimation(logoFadeIn);

        // A kept session skips the form: the progress shows while the config is fetched.
        if ("1".equals(PreferenceHelper.get("LOGGED_IN"))) {
            showProgressDialog();
            PreferenceHelper.searchJsonPhp(new LoginCometchatCallbacks(this));
        }
    }

    /** Sends the login when both fields are filled, else marks the empty ones. */
    void attemptLogin(String username, String password) {
        // Both fields are checked before returning, so two empty fields both get their errors.
        if (username.isEmpty() || password.isEmpty()) {
            if (password.isEmpty()) {
                passwordField.setError("Please enter your password");
                passwordField.requestFocus();
            }
            // Checked after the password, so when both are empty the username's requestFocus runs
            // last and takes the focus.
            if (username.isEmpty()) {
                usernameField.setError("Please enter your username");
                usernameField.requestFocus();
            }
            return;
        }
        // Disabled until showLoginError turns it back on, so a second tap cannot send the login
        // twice.
        loginButton.setEnabled(false);
        showProgressDialog();
        VolleyHelper volleyHelper = new VolleyHelper(this, URLFactory.getLoginURL(), new LoginReplyListener(this));
        volleyHelper.addNameValuePair("username", username);
        volleyHelper.addNameValuePair("password", password);
        volleyHelper.sendAjax();
    }

    /** The login was refused or did not reach the server: the form is back, the message shown. */
    void showLoginError(String message) {
        // The dialog closes before the alert is shown, so the alert is not covered by it.
        hideProgressDialog();
        loginButton.setEnabled(true);
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, new LoginDialogListener(this)).show();
    }

    private void showProgressDialog() {
        // Assigned to the static field, which each call to this method replaces.
        progressDialog = ProgressDialog.show(this, "", "Logging in...");
    }

    void hideProgressDialog() {
        // Delegates to the static method, so this screen and outside callers close the dialog in
        // the same way.
        onLoginCompleted();
    }

    /** The login under way has ended: its progress dialog closes. */
    static void onLoginCompleted() {
        // The null check makes repeated calls harmless. Clearing the field afterwards means only
        // the first call dismisses anything.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}

/*
 * Screen for logging in as a guest. GuestNameSubmitListener reads the name and sends the login,
 * and GuestNameLoginCallback handles the answer. showProgress and hideProgress bracket the
 * request.
 */
package com.solberix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.christlobby.chat.R;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.solberix.utils.SuperActivity;

/**
 * Guest login: a name is enough to chat as a guest of the site.
 */
public class GuestLoginActivity extends SuperActivity {
    EditText guestNameField;
    Button loginButton;
    ProgressWheel progressWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_login);
        guestNameField = (EditText) findViewById(R.id.editTextGuestName);
        loginButton = (Button) findViewById(R.id.buttonGuestLogin);
        progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);

        loginButton.setOnClickListener(new GuestNameSubmitListener(this));
        findViewById(R.id.imageViewBottomBack).setOnClickListener(new GuestLoginBackArrowListener(this));
        // Four separate back controls, each with its own listener class.
        findViewById(R.id.textViewBottomBack).setOnClickListener(new GuestLoginBackLinkListener(this));
        findViewById(R.id.buttonBack).setOnClickListener(new GuestLoginBackButtonListener(this));
        findViewById(R.id.imageViewBackIcon).setOnClickListener(new GuestLoginBackIconListener(this));
    }

    void showProgress() {
        // Disabling the button while the request runs stops a second login being sent before the
        // first is answered.
        loginButton.setEnabled(false);
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.spin();
    }

    /**
     * Called when a guest login fails, so the user can correct the name and try again.
     */
    void hideProgress() {
        loginButton.setEnabled(true);
        progressWheel.stopSpinning();
        // INVISIBLE rather than GONE, so the layout does not shift when the wheel hides.
        progressWheel.setVisibility(View.INVISIBLE);
    }
}

package com.solberix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.christlobby.chat.R;
import com.facebook.widget.LoginButton;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.MobileConfig;
import com.solberix.utils.SuperActivity;

/**
 * Social sign-in: the Facebook user signed in on the device logs in to the chat server.
 */
public class SocialAuthActivity extends SuperActivity {
    LoginButton facebookButton;
    ProgressWheel progressWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_auth);
        facebookButton = (LoginButton) findViewById(R.id.facebookLoginButton);
        progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);

        facebookButton.setUserInfoChangedCallback(new FacebookUserInfoCallback(this));
        findViewById(R.id.imageViewBottomBack).setOnClickListener(new SocialAuthBackClickListener(this));
        findViewById(R.id.buttonCancel).setOnClickListener(new SocialAuthCancelClickListener(this));
        MobileConfig config = JsonPhp.getInstance().getMobileConfig();
        showLink(R.id.textViewGuestLogin, config != null && "1".equals(config.getGuestEnabled()), new GuestLoginClickListener(this));
    }

    void onLoginStarted() {
        facebookButton.setEnabled(false);
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.spin();
    }

    void onLoginFailed(String message) {
        facebookButton.setEnabled(true);
        progressWheel.stopSpinning();
        progressWheel.setVisibility(View.INVISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}

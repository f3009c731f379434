/*
 * Screen where a user enters a verification code, with a submit button, a resend link and a back
 * arrow whose clicks go to separate listener classes that receive this activity. Labels and the
 * hint come from the Verify section of the server's new-mobile data when it exists, and colours
 * come from the mobile theme's login settings. verify must be read before the setup helpers
 * because they fill texts from it, and the helpers must run before the theming block because it
 * recolours the views they look up.
 */
package com.solberix.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.MobileTheme;
import com.solberix.jsonphp.Verify;
import com.solberix.utils.SuperActivity;
import com.pnikosis.materialishprogress.ProgressWheel;

public class VerificationActivity extends SuperActivity {

    /* Instance of this class as a variable */
    public VerificationActivity verificationActivity;

    EditText codeEditText;

    private Button submitButton;

    private ProgressWheel progressWheel;

    private ImageView backImageView;

    private TextView resendTextView;

    Activity activity;

    Verify verify;

    private MobileTheme mobileTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verficiation);

        // verify stays null when there is no new-mobile data; each use below checks for this and
        // keeps the layout's own texts.
        if (JsonPhp.getInstance().getNewMobile() != null) {
            verify = JsonPhp.getInstance().getNewMobile().getVerify();
        }

        setupCodeField();
        setupBackButton();
        setupResendButton();
        verificationActivity = this;
        activity = this;

        progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);
        submitButton = (Button) findViewById(R.id.buttonVerificationCodeSubmit);

        if (verify != null) {
            submitButton.setText(verify.getVerifyButton());
            setActionBarTitle(verify.getActionbar());
        } else {
            // Without verify, the action bar shows the activity's own title.
            setActionBarTitle(getTitle());
        }

        mobileTheme = JsonPhp.getInstance().getMobileTheme();

        submitButton.setOnClickListener(new VerificationSubmitClickListener(this));

        // Setting theme
        try {
            // Theming runs only when both login colours are set. Color.parseColor throws on a
            // malformed colour string; the catch prints the trace, and views after the failing
            // step keep their defaults.
            if (mobileTheme != null && mobileTheme.getLoginButton() != null && mobileTheme.getLoginButtonText() != null) {
                int loginButtonColor = Color.parseColor(mobileTheme.getLoginButton());
                int loginButtonTextColor = Color.parseColor(mobileTheme.getLoginButtonText());

                progressWheel.setBarColor(loginButtonColor);
                submitButton.setBackgroundColor(loginButtonColor);
                submitButton.setTextColor(loginButtonTextColor);
                resendTextView.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, loginButtonColor));
                resendTextView.setTextColor(loginButtonColor);

                Drawable leftArrow = getResources().getDrawable(R.drawable.ic_custom_back_arrow);
                // SRC_ATOP paints the button colour over the arrow's visible pixels and keeps its
                // transparent areas.
                leftArrow.setColorFilter(loginButtonColor, PorterDuff.Mode.SRC_ATOP);
                backImageView.setImageDrawable(leftArrow);

                codeEditText.setTextColor(Color.parseColor(mobileTheme.getLoginText()));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Package-private, so classes in this package can show the loading state.
     */
    final void showProgress() {
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.spin();
    }

    /**
     * INVISIBLE rather than GONE keeps the wheel's space in the layout, so surrounding views do
     * not shift.
     */
    final void hideProgress() {
        progressWheel.setProgress(0f);
        progressWheel.stopSpinning();
        progressWheel.setVisibility(View.INVISIBLE);
    }

    private void setupCodeField() {
        this.codeEditText = (EditText) findViewById(R.id.editTextVerificationCode);
        if (verify != null) {
            codeEditText.setHint(verify.getFieldHint());
        }
    }

    private void setupBackButton() {
        this.backImageView = (ImageView) findViewById(R.id.imageViewBottomBack);
        backImageView.setOnClickListener(new VerificationUpClickListener(this));
    }

    private void setupResendButton() {
        this.resendTextView = (TextView) findViewById(R.id.textViewResendVerification);

        if (verify != null) {
            resendTextView.setText(verify.getResendButton());
        }

        resendTextView.setOnClickListener(new ResendCodeClickListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // When this activity is the task root, there is no parent beneath it, so a new back
            // stack ending at the parent is started; otherwise navigateUpTo returns to the
            // existing parent.
            if (isTaskRoot()) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
        }

        // The item is still passed to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
    }
}

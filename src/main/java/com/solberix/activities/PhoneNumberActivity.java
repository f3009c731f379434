package com.solberix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.christlobby.chat.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.MobileConfig;
import com.solberix.jsonphp.NewMobile;
import com.solberix.utils.SuperActivity;

import java.util.Locale;

/**
 * Phone number login: the number, after the calling code picked from the country list (the
 * device's country at first), is registered and then verified by a code sent to it. Links lead to
 * the other logins the site's config enables; without a config, a button to the username login.
 */
public class PhoneNumberActivity extends SuperActivity {
    EditText phoneNumberField;
    EditText countryCodeField;
    NewMobile.Phone phoneLanguage;
    ProgressWheel progressWheel;
    Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);
        phoneNumberField = (EditText) findViewById(R.id.editTextPhoneNumber);
        countryCodeField = (EditText) findViewById(R.id.editTextCountryCode);
        progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);
        registerButton = (Button) findViewById(R.id.buttonPhoneRegister);
        if (JsonPhp.getInstance().getNewMobile() != null) {
            phoneLanguage = JsonPhp.getInstance().getNewMobile().getPhone();
        }

        int callingCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry());
        if (callingCode != 0) {
            countryCodeField.setText("+" + callingCode);
        }
        countryCodeField.setOnTouchListener(new CountryPickerTouchListener(this));
        registerButton.setOnClickListener(new PhoneRegisterClickListener(this));
        findViewById(R.id.imageViewBottomBack).setOnClickListener(new PhoneBackClickListener(this));

        MobileConfig config = JsonPhp.getInstance().getMobileConfig();
        showLink(R.id.buttonBottomLogin, config == null, new PhoneLoginButtonListener(this));
        showLink(R.id.textViewLogin, config != null && "1".equals(config.getUsernamePasswordEnabled()), new PhoneLoginClickListener(this));
        showLink(R.id.textViewGuestLogin, config != null && "1".equals(config.getGuestEnabled()), new PhoneGuestLoginClickListener(this));
        showLink(R.id.textViewSocialAuth, config != null && "1".equals(config.getSocialAuthEnabled()), new PhoneSocialAuthClickListener(this));
    }

    /** The country list's answer (request code 1): its calling code goes before the number. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            countryCodeField.setText(data.getStringExtra("SELECTED_COUNTRY_CODE"));
        }
    }

    void showLoading() {
        registerButton.setEnabled(false);
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.spin();
    }

    void hideLoading() {
        registerButton.setEnabled(true);
        progressWheel.stopSpinning();
        progressWheel.setVisibility(View.INVISIBLE);
    }
}

package com.solberix.activities;

import android.os.Bundle;

import com.christlobby.chat.R;
import com.solberix.utils.SuperActivity;

/**
 * Offers a site that allows guests the choice between its login page and a guest login.
 */
public class CoDLoginTypesActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cod_login_types);
        findViewById(R.id.buttonCoDLogin).setOnClickListener(new OpenCoDLoginClickListener(this));
        findViewById(R.id.buttonCoDGuestLogin).setOnClickListener(new OpenGuestLoginClickListener(this));
        findViewById(R.id.imageViewBottomBack).setOnClickListener(new BackPressClickListener(this));
    }
}

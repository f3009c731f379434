/*
 * Picks the first screen at launch from saved preferences and then closes itself: a stored
 * LOGGED_IN of "1" opens the chat, a missing BASE_URL opens the URL setup, and anything else
 * leaves the choice to LoginHelper.
 */
package com.solberix.activities;

import android.content.Intent;
import android.os.Bundle;

import com.solberix.helpers.LoginHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.utils.SuperActivity;

/**
 * The launcher: a logged-in user goes to the main screen, a first start to the site URL screen,
 * anyone else to the login screen that the site's config names.
 */
public class SplashScreenActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("1".equals(PreferenceHelper.get("LOGGED_IN"))) {
            startActivity(new Intent(this, CometChatActivity.class));
        } else if (!PreferenceHelper.contains("BASE_URL")) {
            startActivity(new Intent(this, UrlInitializerActivity.class));
        } else {
            LoginHelper.checkLoginTypeAndStart(this);
        }
        // Finishing right after starting the next screen keeps the splash out of the back stack,
        // so Back never returns to it.
        finish();
    }
}

package com.solberix.activities;

import android.os.Bundle;

import com.christlobby.chat.R;
import com.solberix.utils.SuperActivity;

/**
 * The main screen, shown to a logged-in user.
 */
public class CometChatActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cometchat);
    }
}

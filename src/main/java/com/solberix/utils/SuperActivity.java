/*
 * Base activity for the app's screens. It adds two view helpers: one sets the action bar title
 * when a bar exists, the other shows or hides a link view and attaches its click listener.
 */
package com.solberix.utils;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.solberix.helpers.PreferenceHelper;

/**
 * The app's screens: each makes the saved settings reachable before it builds its views.
 */
public class SuperActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so anything the superclass creates, such as restored
        // fragments, can already read settings.
        PreferenceHelper.initialize(this);
        super.onCreate(savedInstanceState);
    }

    public void setActionBarTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and the title is then dropped.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /** Shows the view of a link to another screen when enabled, else hides it; a tap goes to the listener. */
    protected void showLink(int id, boolean enabled, View.OnClickListener listener) {
        // The id must be in the current layout; findViewById returns null otherwise.
        View link = findViewById(id);
        link.setVisibility(enabled ? View.VISIBLE : View.GONE);
        link.setOnClickListener(listener);
    }
}

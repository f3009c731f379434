/*
 * First-start screen: the two mode buttons and the submit button each hand this activity to their
 * own listener, and those listeners work through its fields and methods. updateLoginMode reads
 * loginMode, so the mode must be set before it is called. hideProgress ends the wait that
 * progressView shows.
 */
package com.solberix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.christlobby.chat.R;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Lang;
import com.solberix.utils.SuperActivity;

/**
 * First start: the user either types the chat site's URL (login mode 1) or tries the demo
 * server as a guest (mode 2).
 */
public class UrlInitializerActivity extends SuperActivity {
    static String guestPassword = "";

    int loginMode;
    String url;
    boolean progressSuppressed;
    Lang language;
    Lang.Section mobileLanguage;

    EditText urlInput;
    Button submitButton;
    Button urlModeButton;
    Button guestModeButton;
    ProgressWheel progressView;

    /**
     * Adds the suffix to the end of the stored url, e.g. "site.com" with "/" becomes "site.com/".
     */
    static void appendToUrl(UrlInitializerActivity activity, String suffix) {
        activity.url = activity.url + suffix;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_initializer);
        language = JsonPhp.getInstance().getLang();
        // The language data may be absent, and then mobileLanguage stays null.
        if (language != null) {
            mobileLanguage = language.getMobile();
        }
        urlInput = (EditText) findViewById(R.id.editTextUrl);
        submitButton = (Button) findViewById(R.id.buttonSubmitUrl);
        urlModeButton = (Button) findViewById(R.id.buttonUrlMode);
        guestModeButton = (Button) findViewById(R.id.buttonGuestMode);
        progressView = (ProgressWheel) findViewById(R.id.progressWheel);

        urlModeButton.setOnClickListener(new LoginModeClickListener(this));
        guestModeButton.setOnClickListener(new GuestModeClickListener(this));
        submitButton.setOnClickListener(new UrlSubmitClickListener(this));
    }

    /** Shows the field and the submit button for the chosen mode, in place of both mode buttons. */
    void updateLoginMode() {
        urlModeButton.setVisibility(View.GONE);
        guestModeButton.setVisibility(View.GONE);
        // Mode 1 asks for the site URL; any other mode asks for a guest name.
        urlInput.setHint(loginMode == 1 ? R.string.hint_site_url : R.string.hint_guest_name);
        // Clears an error left on the field by an earlier attempt.
        urlInput.setError(null);
        urlInput.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
        urlInput.requestFocus();
    }

    void hideProgress() {
        progressView.stopSpinning();
        // INVISIBLE rather than GONE keeps the wheel's space, so the layout does not shift.
        progressView.setVisibility(View.INVISIBLE);
    }
}

package com.solberix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher, with Robolectric as the Android host, and prints what each
 * screen shows. -Dapp.site=URL types a site URL on the first screen, -Dapp.guest=NAME tries the
 * demo as that guest. Run it as the README says; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Activity screen = show(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        String site = System.getProperty("app.site");
        String guest = System.getProperty("app.guest");
        if (screen != null && (site != null || guest != null)) {
            screen.findViewById(site != null ? R.id.buttonUrlMode : R.id.buttonGuestMode).performClick();
            ((EditText) screen.findViewById(R.id.editTextUrl)).setText(site != null ? site : guest);
            screen.findViewById(R.id.buttonSubmitUrl).performClick();
            show(screen);
        }
    }

    /** Follows the screens the app starts and prints each; returns the last one. */
    private static Activity show(Activity from) throws Exception {
        Activity current = from;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                StringBuilder text = new StringBuilder();
                collect(current.getWindow().getDecorView(), text);
                System.out.println("Screen " + current.getClass().getSimpleName() + ":" + text);
                end = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(20);
        }
        CharSequence error = current.findViewById(R.id.editTextUrl) instanceof EditText ? ((EditText) current.findViewById(R.id.editTextUrl)).getError() : null;
        if (error != null) {
            System.out.println("Error shown: " + error);
        }
        return current;
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (shown != null && shown.length() > 0) {
                text.append(" [").append(shown).append("]");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}

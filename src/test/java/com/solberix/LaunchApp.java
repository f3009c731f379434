/*
 * Drives the app end to end under Robolectric and prints what each screen shows. launch starts at
 * the splash screen and may first submit a site or a guest name. It then loops: logIn fills in and
 * sends the current screen from system properties, and show follows the screens the app starts
 * until it settles, printing each. The loop stops when a screen has nothing to do or comes back a
 * second time. Ending on the main screen, chat opens a buddy's chat and sends text; everything
 * goes to standard out and nothing is asserted.
 */
package com.solberix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.activities.CometChatActivity;
import com.solberix.activities.CreateProfileActivity;
import com.solberix.activities.GuestLoginActivity;
import com.solberix.activities.LoginActivity;
import com.solberix.activities.PhoneNumberActivity;
import com.solberix.activities.SocialAuthActivity;
import com.solberix.activities.SplashScreenActivity;
import com.solberix.activities.VerificationActivity;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.Buddy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its launcher, with Robolectric as the Android host, and prints what each
 * screen shows. -Dapp.site=URL types a site URL on the first screen, -Dapp.guest=NAME tries the
 * demo as that guest. On the login screens: -Dapp.user=NAME -Dapp.password=PASSWORD log in,
 * app.guest logs in as a guest, -Dfacebook.user=ID:NAME signs in with Facebook, and
 * -Dapp.phone=NUMBER registers the number, types the code the stand-in server's SMS outbox
 * (-Dapp.sms, target/sms-outbox.txt) holds for it (or -Dapp.code=CODE) and creates the profile
 * -Dapp.name=NAME. On the main screen, -Dapp.chat=NAME opens the chat with that buddy and
 * -Dapp.say=TEXT sends the text there (emoji as ":name:", a sticker as "[sticker:name]").
 * Run it as the README says; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // If nothing else is started within ten seconds, show returns the splash screen itself.
        Activity screen = show(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        String site = System.getProperty("app.site");
        String guest = System.getProperty("app.guest");
        if (screen != null && (site != null || guest != null)) {
            // app.site wins over app.guest: with both set, URL mode is chosen and the site is
            // typed.
            screen.findViewById(site != null ? R.id.buttonUrlMode : R.id.buttonGuestMode).performClick();
            ((EditText) screen.findViewById(R.id.editTextUrl)).setText(site != null ? site : guest);
            screen.findViewById(R.id.buttonSubmitUrl).performClick();
            screen = show(screen);
        }
        List<Activity> done = new ArrayList<Activity>();
        // done keeps the screens already sent. A screen that show returns unchanged after its
        // login, for example because the reply put up an error, ends the loop instead of being
        // sent again forever.
        while (screen != null && !done.contains(screen) && logIn(screen)) {
            done.add(screen);
            screen = show(screen);
        }
        if (screen instanceof CometChatActivity && System.getProperty("app.chat") != null) {
            chat(screen, System.getProperty("app.chat"), System.getProperty("app.say"));
        }
    }

    /** Opens the chat with the buddy from the buddy list, sends the text if any, and prints the chat. */
    private static void chat(Activity main, String buddy, String say) throws Exception {
        ListView buddies = (ListView) main.findViewById(R.id.listViewBuddies);
        // Up to 50 rounds of one simulated second each. The loop ends as soon as the screen is no
        // longer exactly CometChatActivity, that is once a chat opened. If the name never appears,
        // it gives up after 50 rounds and prints the main screen.
        for (int i = 0; i < 50 && main.getClass() == CometChatActivity.class; i++) {
            for (int position = 0; position < buddies.getCount(); position++) {
                // List items are cast to Buddy, and the name must match exactly.
                if (((Buddy) buddies.getItemAtPosition(position)).name.equals(buddy)) {
                    // With a null view, performItemClick still runs the list's item click listener
                    // for that position.
                    buddies.performItemClick(null, position, position);
                    main = show(main);
                    break;
                }
            }
            // idleFor moves the simulated clock forward, so delayed posts such as the one-second
            // comet poll run; the real sleep gives network replies time to arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
        }
        if (say != null) {
            type(main, R.id.editTextChatMessage, say);
            main.findViewById(R.id.buttonSendMessage).performClick();
        }
        // Ten more simulated seconds let the sent message go out and replies arrive before the
        // screen is printed.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
        }
        StringBuilder text = new StringBuilder();
        collect(main.getWindow().getDecorView(), text);
        System.out.println("Screen " + main.getClass().getSimpleName() + ":" + text);
    }

    /** Fills in and sends the login screen from the settings; false when there is nothing to do. */
    private static boolean logIn(Activity screen) throws Exception {
        String phone = System.getProperty("app.phone");
        // Only the first matching branch runs; the screen's class decides which property is read.
        if (screen instanceof LoginActivity && System.getProperty("app.user") != null) {
            type(screen, R.id.editTextUsername, System.getProperty("app.user"));
            type(screen, R.id.editTextPassword, System.getProperty("app.password", ""));
            screen.findViewById(R.id.buttonLogin).performClick();
        } else if (screen instanceof GuestLoginActivity && System.getProperty("app.guest") != null) {
            type(screen, R.id.editTextGuestName, System.getProperty("app.guest"));
            screen.findViewById(R.id.buttonGuestLogin).performClick();
        } else if (screen instanceof SocialAuthActivity && System.getProperty("facebook.user") != null) {
            // The property only gates the tap here; this class does not use its value.
            screen.findViewById(R.id.facebookLoginButton).performClick();
        } else if (screen instanceof PhoneNumberActivity && phone != null) {
            type(screen, R.id.editTextPhoneNumber, phone);
            screen.findViewById(R.id.buttonPhoneRegister).performClick();
        } else if (screen instanceof VerificationActivity && phone != null) {
            // A missing outbox file makes readAllLines throw, which ends the run.
            List<String> texts = Files.readAllLines(Paths.get(System.getProperty("app.sms", "target/sms-outbox.txt")));
            String number = PreferenceHelper.get("CURRENT_PHONE");
            for (String text : texts) {
                // Lines are expected as "NUMBER: text", and the regex keeps the trailing digits:
                // "123: Your code is 4821" types "4821". If several lines match, each overwrites
                // the field, so the last wins.
                if (text.startsWith(number + ": ")) {
                    type(screen, R.id.editTextVerificationCode, text.replaceAll(".*?([0-9]+)$", "$1"));
                }
            }
            // Typed after the outbox lines, so app.code replaces any code found there.
            if (System.getProperty("app.code") != null) {
                type(screen, R.id.editTextVerificationCode, System.getProperty("app.code"));
            }
            // Submitted even when no code was typed.
            screen.findViewById(R.id.buttonVerificationCodeSubmit).performClick();
        } else if (screen instanceof CreateProfileActivity && System.getProperty("app.name") != null) {
            type(screen, R.id.editTextName, System.getProperty("app.name"));
            screen.findViewById(R.id.buttonCreateProfile).performClick();
        } else {
            // Returning false ends launch's login loop.
            return false;
        }
        System.out.println("Sent " + screen.getClass().getSimpleName());
        return true;
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Follows the screens the app starts and prints each; returns the last one. */
    private static Activity show(Activity from) throws Exception {
        Activity current = from;
        // Ten seconds to wait for the first new screen. Each new screen resets the deadline to
        // three seconds, so the wait ends once the app has started nothing for three seconds;
        // screens at 1 s and 2 s end it near 5 s.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // Each started intent is built into an activity by its component's class name, so
                // an intent without a component throws here.
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                StringBuilder text = new StringBuilder();
                collect(current.getWindow().getDecorView(), text);
                System.out.println("Screen " + current.getClass().getSimpleName() + ":" + text);
                end = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(20);
        }
        // Errors are read from the last screen only. The toast is the latest one shown anywhere in
        // the run, so it can come from an earlier screen.
        printErrors(current.getWindow().getDecorView());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Message shown: " + ShadowToast.getTextOfLatestToast());
        }
        // A dialog is printed only while it is still showing.
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            System.out.println("Message shown: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        return current;
    }

    private static void printErrors(View view) {
        // EditText is not a ViewGroup, so the search ends at each field and goes down only through
        // groups.
        if (view instanceof EditText && ((EditText) view).getError() != null) {
            System.out.println("Error shown: " + ((EditText) view).getError());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printErrors(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void collect(View view, StringBuilder text) {
        // Views that are invisible or gone, and everything inside them, are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and fields are TextViews, so their text is collected too; a view that is neither
        // a TextView nor a ViewGroup adds nothing.
        if (view instanceof TextView) {
            // Empty text falls back to the hint, so an empty field prints what it asks for.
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

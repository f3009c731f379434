/*
 * Tests the app's start-up path. It covers splash-screen routing by saved preferences, the URL and
 * guest-name entry screen with its errors, and the hand-off to the login screen that the site's
 * config selects. urlScreen goes from the splash screen to the entry screen and picks URL or guest
 * mode. submit then types into the entry screen's input and presses its button. The tests rely on
 * the inherited server, whose login type, cloud flag and demo host each test configures before
 * submitting.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.ChatServerTest;
import com.solberix.helpers.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ChatServerTest {

    /**
     * The splash screen routes to the entry screen because no base URL is saved yet.
     */
    private UrlInitializerActivity urlScreen(boolean guestMode) {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        UrlInitializerActivity activity = next(UrlInitializerActivity.class);
        activity.findViewById(guestMode ? R.id.buttonGuestMode : R.id.buttonUrlMode).performClick();
        return activity;
    }

    private static void submit(UrlInitializerActivity activity, String text) {
        // Writes straight to the screen's exposed fields instead of looking views up by id.
        activity.urlInput.setText(text);
        activity.submitButton.performClick();
    }

    @Test
    public void launcherRoutesToUrlScreenThenLoginOrMainScreen() {
        // Each build reads the preferences afresh: no BASE_URL goes to the URL screen, a saved
        // BASE_URL goes to login, and LOGGED_IN "1" goes to the main screen.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        next(UrlInitializerActivity.class);

        PreferenceHelper.save("BASE_URL", server.siteURL());
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        next(LoginActivity.class);

        PreferenceHelper.save("LOGGED_IN", "1");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        next(CometChatActivity.class);
    }

    @Test
    public void siteUrlLeadsToTheLoginScreenItsConfigNames() {
        // The site's config names phone login, so submitting leads to the phone-number screen.
        server.setLogin("phone");
        UrlInitializerActivity activity = urlScreen(false);
        submit(activity, server.siteURL().replace("http://", "").replaceAll("/$", ""));
        next(PhoneNumberActivity.class);
        assertEquals(server.siteURL(), PreferenceHelper.get("BASE_URL"));
    }

    @Test
    public void siteUrlErrors() {
        UrlInitializerActivity activity = urlScreen(false);
        // Blank input fails locally with the not-found error.
        submit(activity, "  ");
        assertEquals("CometChat was not found on this website. Please check the URL.", activity.urlInput.getError().toString());

        // Port 1 can't be reached, so a dialog opens and the input is enabled again.
        submit(activity, "http://127.0.0.1:1/");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("No chat was found at"));
        assertTrue(activity.urlInput.isEnabled());

        // The checker does not host this site: it is searched directly and has no config.
        submit(activity, server.siteURL() + "nochat/");
        waitFor(() -> activity.urlInput.getError() != null);
        assertEquals("CometChat was not found on this website. Please check the URL.", activity.urlInput.getError().toString());
        assertTrue(activity.urlInput.isEnabled());
        assertTrue(activity.submitButton.isEnabled());

        // Without a connection, or when the checker can't be reached, the URL can be typed again.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network nothing is requested. The input stays usable and the progress
        // view hidden; the saved network is restored afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit(activity, server.siteURL());
        assertTrue(activity.urlInput.isEnabled());
        assertEquals(View.INVISIBLE, activity.progressView.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Points the checker at an unreachable port for the next submit.
        System.setProperty("chat.checker.url", "http://127.0.0.1:1/check.php?domain=");
        submit(activity, server.siteURL());
        waitFor(() -> activity.submitButton.isEnabled());
        assertTrue(activity.urlInput.isEnabled());
        assertEquals(View.INVISIBLE, activity.progressView.getVisibility());
    }

    @Test
    public void guestDemoOpensTheMainScreen() throws Exception {
        // A demo host whose certificate the device does not trust is not reached
        ChatServer untrusted = new ChatServer(0).start().startDemo(443, new File("target/untrusted-keystore.p12"));
        UrlInitializerActivity activity = urlScreen(true);
        submit(activity, "Visitor");
        waitFor(() -> activity.urlInput.getError() != null);
        assertEquals("Please check your internet connection", activity.urlInput.getError().toString());
        untrusted.stop();

        // The same port now serves a trusted keystore on the test server.
        server.startDemo(443, new File("target/demo-keystore.p12"));
        // An empty guest name is rejected before any request.
        submit(activity, "");
        assertEquals("Please enter guest name", activity.urlInput.getError().toString());

        submit(activity, "Visitor");
        next(CometChatActivity.class);
        // Guest login marks the user as logged in and saves non-empty base data.
        assertEquals("1", PreferenceHelper.get("LOGGED_IN"));
        assertFalse(PreferenceHelper.get("BASE_DATA").isEmpty());
    }

    @Test
    public void siteWithGuestsOffersItsLoginPageOrGuestLogin() {
        // Guest login on a cloud site makes submitting open the login-type choice screen.
        server.setLogin("guest");
        server.setCloud(true);
        UrlInitializerActivity activity = urlScreen(false);
        submit(activity, server.siteURL());
        CoDLoginTypesActivity types = next(CoDLoginTypesActivity.class);

        types.findViewById(R.id.buttonCoDLogin).performClick();
        CoDLoginActivity login = next(CoDLoginActivity.class);
        assertEquals(server.siteURL() + "login.php", shadowOf(login.webView).getLastLoadedUrl());
        // Reporting 100% progress hides the login page's progress bar.
        shadowOf(login.webView).getWebChromeClient().onProgressChanged(login.webView, 100);
        assertEquals(View.GONE, login.progressBar.getVisibility());

        types.findViewById(R.id.buttonCoDGuestLogin).performClick();
        next(GuestLoginActivity.class);
        // Opening guest login saves version code "600".
        assertEquals("600", PreferenceHelper.get("VERSION_CODE_VALUE"));
        // The back image finishes the login-type screen.
        types.findViewById(R.id.imageViewBottomBack).performClick();
        assertTrue(types.isFinishing());
    }
}

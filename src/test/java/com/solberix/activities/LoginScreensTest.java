/*
 * Walks the signed-out screens from the launcher. The site URL screen leads to the login screen
 * the server's login setting names, and password, guest, social and phone sign-in each reach the
 * main screen. The phone path is driven screen by screen through the country picker, number,
 * texted code and a profile with a camera picture, with helpers that each return the next step's
 * screen. Refusals are checked by their error texts, and each screen's back views are checked to
 * finish it.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.christlobby.chat.R;
import com.solberix.ChatServerTest;
import com.solberix.helpers.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest extends ChatServerTest {
    /**
     * The full number the phone screen should build from the +44 country code and the national
     * number typed in registerPhone. Texted codes are looked up under it.
     */
    private static final String PHONE = "+447700900123";

    @After
    public void signOutOfFacebook() {
        // A system property outlives the test, so it is cleared after each test to keep later
        // tests from signing in with it.
        System.clearProperty("facebook.user");
    }

    /** From the launcher through the site URL screen to the login screen the site's config names. */
    private <T extends Activity> T loginScreen(String logins, Class<T> screen) {
        // The setting must be in place before the URL is submitted. In these tests the first entry
        // of the list is the screen asserted to open, e.g. "social,guest" opens
        // SocialAuthActivity.
        server.setLogin(logins);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        UrlInitializerActivity url = next(UrlInitializerActivity.class);
        url.findViewById(R.id.buttonUrlMode).performClick();
        url.urlInput.setText(server.siteURL());
        url.submitButton.performClick();
        return next(screen);
    }

    /** The phone number screen with its country picker's United Kingdom, the number registered. */
    private VerificationActivity registerPhone(PhoneNumberActivity phone) {
        long now = SystemClock.uptimeMillis();
        // A touch down on the country code field, not a click, starts the picker for a result. The
        // started intent is kept so the result can be fed back against it.
        phone.countryCodeField.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Intent pick = shadowOf(phone).peekNextStartedActivityForResult().intent;
        SelectCountryActivity countries = next(SelectCountryActivity.class);
        ListView list = (ListView) countries.findViewById(R.id.listViewCountries);
        int uk = countries.countryNames.indexOf("United Kingdom");
        // The row is clicked by position with a null view, so the picker must act on the position
        // alone; it then finishes with its result.
        list.performItemClick(null, uk, uk);
        assertTrue(countries.isFinishing());
        // The finished picker's result is not delivered by itself here, so its code and intent are
        // handed to the phone screen by hand.
        shadowOf(phone).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("+44", phone.countryCodeField.getText().toString());

        // With +44 this makes PHONE. The 10 digits pass the minimum of 8 that refusalsAreShown
        // checks.
        phone.phoneNumberField.setText("7700900123");
        phone.registerButton.performClick();
        return next(VerificationActivity.class);
    }

    private static String textedCode(String text) {
        // Keeps only the digits, so the code is read out of the SMS's wording; e.g. a text whose
        // only digits are a 6-digit code yields those 6.
        return text.replaceAll("[^0-9]", "");
    }

    private CreateProfileActivity verify(VerificationActivity verification) {
        verification.codeEditText.setText(textedCode(server.sms.lastTextTo(PHONE)));
        verification.findViewById(R.id.buttonVerificationCodeSubmit).performClick();
        return next(CreateProfileActivity.class);
    }

    /**
     * Each back view gets a fresh screen, since a click finishes the screen it belongs to.
     */
    private static void assertGoesBack(Class<? extends Activity> screen, int... backViews) {
        for (int id : backViews) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            activity.findViewById(id).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void passwordLoginOpensTheMainScreen() {
        server.addUser("alice", "secret");
        LoginActivity login = loginScreen("password", LoginActivity.class);
        // One second of looper time lets the login layout's entrance animation be set before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(login.loginLayout.getAnimation());
        assertEquals(View.GONE, login.findViewById(R.id.textViewGuestLogin).getVisibility());

        // Spaces around the username are typed on purpose. The login still succeeds for the user
        // "alice", so the name is trimmed before it reaches the server.
        login.usernameField.setText(" alice ");
        login.passwordField.setText("secret");
        login.loginButton.performClick();
        next(CometChatActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("1", PreferenceHelper.get("LOGGED_IN"));
        assertFalse(PreferenceHelper.get("BASE_DATA").isEmpty());

        // A login screen opened with the session kept goes straight on.
        Robolectric.buildActivity(LoginActivity.class).setup();
        next(CometChatActivity.class);
        assertGoesBack(LoginActivity.class, R.id.imageViewBottomBack, R.id.textViewBottomBack);
    }

    @Test
    public void guestLoginOpensTheMainScreen() {
        GuestLoginActivity guest = loginScreen("guest", GuestLoginActivity.class);
        guest.guestNameField.setText("Visitor");
        guest.loginButton.performClick();
        next(CometChatActivity.class);
        assertEquals("1", PreferenceHelper.get("LOGGED_IN"));
        assertGoesBack(GuestLoginActivity.class, R.id.imageViewBottomBack, R.id.textViewBottomBack, R.id.buttonBack,
                R.id.imageViewBackIcon);
    }

    @Test
    public void facebookSignInOpensTheMainScreen() {
        System.setProperty("facebook.user", "1001:Jane Doe");
        SocialAuthActivity social = loginScreen("social,guest", SocialAuthActivity.class);
        social.findViewById(R.id.textViewGuestLogin).performClick();
        next(GuestLoginActivity.class);

        social.facebookButton.performClick();
        next(CometChatActivity.class);
        assertEquals("1", PreferenceHelper.get("LOGGED_IN"));
        assertGoesBack(SocialAuthActivity.class, R.id.imageViewBottomBack, R.id.buttonCancel);
    }

    @Test
    public void phoneNumberIsRegisteredWithThePickedCountryCode() {
        PhoneNumberActivity phone = loginScreen("phone,password,guest,social", PhoneNumberActivity.class);
        // With the password login offered too, the bottom login button stays hidden, and text
        // links lead to each other login screen.
        assertEquals(View.GONE, phone.findViewById(R.id.buttonBottomLogin).getVisibility());
        phone.findViewById(R.id.textViewLogin).performClick();
        LoginActivity login = next(LoginActivity.class);
        phone.findViewById(R.id.textViewGuestLogin).performClick();
        next(GuestLoginActivity.class);
        phone.findViewById(R.id.textViewSocialAuth).performClick();
        next(SocialAuthActivity.class);
        // The login screen opened from here offers guest, social and phone links as well, each
        // tried in turn.
        login.findViewById(R.id.textViewGuestLogin).performClick();
        next(GuestLoginActivity.class);
        login.findViewById(R.id.textViewSocialAuth).performClick();
        next(SocialAuthActivity.class);
        login.findViewById(R.id.textViewPhoneLogin).performClick();
        next(PhoneNumberActivity.class);

        registerPhone(phone);
        assertEquals(PHONE, PreferenceHelper.get("CURRENT_PHONE"));
        assertFalse(PreferenceHelper.get("TEMP_ID").isEmpty());
        // The texted code is 6 digits long.
        assertEquals(6, textedCode(server.sms.lastTextTo(PHONE)).length());
        assertGoesBack(PhoneNumberActivity.class, R.id.imageViewBottomBack);
    }

    @Test
    public void verificationCodeLeadsToTheProfile() {
        VerificationActivity verification = registerPhone(loginScreen("phone", PhoneNumberActivity.class));
        String firstCode = server.sms.lastTextTo(PHONE);
        verification.findViewById(R.id.textViewResendVerification).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Code resent. Please check your messages in some time.", ShadowToast.getTextOfLatestToast());
        // The resent text must differ from the first one, so the resend does not repeat the same
        // message.
        assertFalse(firstCode.equals(server.sms.lastTextTo(PHONE)));

        verify(verification);
        assertTrue(verification.isFinishing());

        // Up, with no screen below: the parent screen is started in its place.
        Robolectric.buildActivity(VerificationActivity.class).setup().get().findViewById(R.id.imageViewBottomBack).performClick();
        next(PhoneNumberActivity.class);
    }

    @Test
    public void createdProfileOpensTheMainScreen() throws Exception {
        CreateProfileActivity profile = verify(registerPhone(loginScreen("phone", PhoneNumberActivity.class)));
        profile.avatarView.performClick();
        // Tapping the avatar starts a chooser. The test acts as the camera by writing an 8x8 PNG
        // to the path at imageUri before returning OK.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        try (FileOutputStream camera = new FileOutputStream(CreateProfileActivity.imageUri.getPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, camera);
        }
        // The result carries no data, so the picture set afterwards can come only from the file at
        // imageUri.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, null);
        assertNotNull(CreateProfileActivity.profilePicture);

        profile.usernameField.setText("Jane");
        profile.findViewById(R.id.buttonCreateProfile).performClick();
        next(CometChatActivity.class);
        assertEquals("1", PreferenceHelper.get("LOGGED_IN"));
        assertEquals(PHONE, PreferenceHelper.get("MY_PHONE_NUMBER"));
        // The avatar reaches the server under the phone number the profile was created with.
        assertNotNull(server.avatarOf(PHONE));
    }

    @Test
    public void refusalsAreShown() {
        server.addUser("alice", "secret");
        LoginActivity login = loginScreen("password", LoginActivity.class);
        login.loginButton.performClick();
        assertEquals("Please enter your username", login.usernameField.getError().toString());
        assertEquals("Please enter your password", login.passwordField.getError().toString());
        login.usernameField.setText("alice");
        login.passwordField.setText("wrong");
        login.loginButton.performClick();
        // The button is enabled again once the refused request returns, which marks when the
        // dialog can be read.
        waitFor(() -> login.loginButton.isEnabled());
        assertEquals("Username or password is incorrect", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        GuestLoginActivity guest = Robolectric.buildActivity(GuestLoginActivity.class).setup().get();
        guest.loginButton.performClick();
        assertEquals("Please enter a guest name", guest.guestNameField.getError().toString());

        PhoneNumberActivity phone = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
        // Seven digits are one short of the minimum of 8.
        phone.phoneNumberField.setText("7700900");
        phone.registerButton.performClick();
        assertEquals("Phone number can not be shorter than 8 numbers", phone.phoneNumberField.getError().toString());

        VerificationActivity verification = registerPhone(phone);
        verification.codeEditText.setText("1");
        verification.findViewById(R.id.buttonVerificationCodeSubmit).performClick();
        // The code is checked asynchronously, so the error is awaited.
        waitFor(() -> verification.codeEditText.getError() != null);
        assertEquals("The verification code is incorrect", verification.codeEditText.getError().toString());

        CreateProfileActivity profile = verify(verification);
        profile.findViewById(R.id.buttonCreateProfile).performClick();
        assertEquals("Please enter a username", profile.usernameField.getError().toString());
    }
}

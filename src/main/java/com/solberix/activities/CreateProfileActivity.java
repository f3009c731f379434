/*
 * Builds the new user's profile and creates it on the server, using the verified phone and
 * temporary id kept in preferences. Tapping the avatar starts a picture pick, and onActivityResult
 * decodes the result into the static profilePicture and shows it. The create button's listener
 * passes that picture and the typed fields to createProfile. createProfile posts everything in one
 * request, and ProfileCreationReply passes the outcome to the callbacks it was given.
 * handlePhoneNumberChange wipes every database of the app. sendContacts posts hashes of the
 * device's contact numbers.
 */
package com.solberix.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;

import com.christlobby.chat.R;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.BitmapProcessingHelper;
import com.solberix.helpers.EncryptionHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.NewMobile;
import com.solberix.utils.SuperActivity;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The last step of the phone login: the verified number's user gets a name and a picture from
 * the camera or the gallery, and is logged in.
 */
public class CreateProfileActivity extends SuperActivity {
    /** The file the camera writes the picture to; a picture from the gallery is copied there. */
    static Uri imageUri;
    /**
     * Static, so other classes can read it through the class. onCreate clears it, so a picture
     * from an earlier visit is never sent.
     */
    static Bitmap profilePicture;

    EditText usernameField;
    EditText lastNameField;
    EditText emailField;
    EditText passwordField;
    ImageView avatarView;
    String imageFileName;
    String profileStatus;
    /**
     * Starts empty and is sent as "details" whatever the user types.
     */
    String profileDetails = "";
    NewMobile.Profile profileLang;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);
        usernameField = (EditText) findViewById(R.id.editTextName);
        lastNameField = (EditText) findViewById(R.id.editTextLastName);
        emailField = (EditText) findViewById(R.id.editTextEmail);
        passwordField = (EditText) findViewById(R.id.editTextPassword);
        avatarView = (ImageView) findViewById(R.id.imageViewAvatar);
        profileStatus = getString(R.string.default_status_message);
        profilePicture = null;
        // profileLang stays null when the site's config has no NewMobile section, so code that
        // reads it must allow for null.
        if (JsonPhp.getInstance().getNewMobile() != null) {
            profileLang = JsonPhp.getInstance().getNewMobile().getProfile();
        }
        avatarView.setOnClickListener(new ProfileImageClickListener(this));
        findViewById(R.id.buttonCreateProfile).setOnClickListener(new CreateProfileClickListener(this));
    }

    /** The picture chosen in the camera or the gallery (request code 1) becomes the avatar. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled pick, leaves the current avatar as it is.
        if (requestCode != 1 || resultCode != RESULT_OK) {
            return;
        }
        try {
            // The gallery hands back a content Uri, which is copied onto the camera's file. A
            // camera result has no data Uri and is already written to that file, so both cases end
            // with the picture at imageUri.
            if (data != null && data.getData() != null) {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // imageUri must be set before the pick is started, or getPath fails here and the
                // catch below swallows the error.
                OutputStream out = new FileOutputStream(imageUri.getPath());
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();
            }
            // Decodes from the file, so the gallery and camera cases share one path.
            profilePicture = BitmapProcessingHelper.createBitmap(imageUri.getPath(), false);
            avatarView.setImageBitmap(profilePicture);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the profile of the verified number on the server, which logs its user in; the
     * callbacks hear whether it worked.
     */
    void createProfile(Bitmap picture, String name, String status, String details, String lastName, String email, String password,
                       CometchatCallbacks callbacks) {
        VolleyHelper volleyHelper = new VolleyHelper(this, URLFactory.getCreateProfileURL(), new ProfileCreationReply(this, callbacks));
        // The phone number and temporary id come from preferences saved by the earlier phone login
        // steps, not from this screen.
        volleyHelper.addNameValuePair("phone", PreferenceHelper.get("CURRENT_PHONE"));
        volleyHelper.addNameValuePair("temp_id", PreferenceHelper.get("TEMP_ID"));
        volleyHelper.addNameValuePair("name", name);
        volleyHelper.addNameValuePair("status", status);
        volleyHelper.addNameValuePair("details", details);
        volleyHelper.addNameValuePair("lastname", lastName);
        volleyHelper.addNameValuePair("email", email);
        volleyHelper.addNameValuePair("password", password);
        // The picture is optional; without one the request simply has no "avatar" field.
        if (picture != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // JPEG at quality 90, Base64 without line breaks, so the whole image fits in a single
            // form value.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            volleyHelper.addNameValuePair("avatar", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        }
        volleyHelper.sendAjax();
    }

    /** Another number is another user: the chats kept on this device for the previous one go. */
    void handlePhoneNumberChange() {
        // Deletes every database the app has created, not only the chat ones.
        for (String database : databaseList()) {
            deleteDatabase(database);
        }
    }

    /**
     * Sends the hashes of the numbers in the device's contacts (hashed as at registration), so the
     * server can find the contacts that use the chat; without the contacts permission none are sent.
     */
    static void sendContacts(CreateProfileActivity activity) {
        JSONArray hashes = new JSONArray();
        try {
            // Reads only the NUMBER column of every phone entry. Without the contacts permission
            // the query throws, and the catch below leaves the array empty.
            Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                // Keeps only '+' and digits before hashing, so "+1 (555) 010-2000" is hashed as
                // "+15550102000" and the same number matches whatever its formatting.
                hashes.put(EncryptionHelper.encodeIntoMD5(cursor.getString(0).replaceAll("[^+0-9]", "")));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses the application context and passes no reply callback, so nothing on this screen
        // waits for or reacts to the answer.
        VolleyHelper volleyHelper = new VolleyHelper(activity.getApplicationContext(), URLFactory.getSendContactsURL());
        // The array is posted even when empty, as the text "[]".
        volleyHelper.addNameValuePair("contacts", hashes.toString());
        volleyHelper.sendAjax();
    }
}

/*
 * Builds the settings tab and keeps it showing the user's current details. onCreateView only finds
 * the views and attaches one shared click listener. The values are filled in onResume, from the
 * session once the heartbeat has set them and from saved preferences before that. While the tab is
 * resumed, a receiver on the heartbeat's one-to-one broadcasts keeps them current. The dialogs and
 * the avatar picker pass their results to small listener and callback classes, which read and
 * write this fragment's package-visible fields; the avatar flow relies on imageUri surviving from
 * pickAvatar until onActivityResult.
 */
package com.solberix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.plugins.FileSharing;
import com.solberix.plugins.ImageSharing;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.SessionData;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings tab of the main screen: the user's avatar, name, status and status message, the
 * language, and the ways to the chat settings, the blocked users and the wallpapers. Each change
 * but the language goes to the server first and shows once it accepted it.
 */
public class SettingsFragment extends Fragment {

    /** The statuses the user can choose, in the order of the status names and messages. */
    static final String[] STATUSES = {"available", "busy", "invisible"};

    /**
     * Package-visible because the click, dialog and upload callbacks update these views directly.
     */
    TextView userNameField, statusField, statusMessageField;
    ImageView statusIcon, avatarView;
    /**
     * Read from resources in onCreateView; the language dialog lists its entries in the order of
     * languages.
     */
    String[] statusMessages, languages;
    /** The picture taken or picked for the avatar. */
    Uri imageUri;
    private StatusRefreshReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        statusMessages = getResources().getStringArray(R.array.status_messages);
        languages = getResources().getStringArray(R.array.languages);
        avatarView = (ImageView) view.findViewById(R.id.imageViewSettingsAvatar);
        userNameField = (TextView) view.findViewById(R.id.textViewSettingsName);
        statusField = (TextView) view.findViewById(R.id.textViewSettingsStatus);
        statusIcon = (ImageView) view.findViewById(R.id.imageViewSettingsStatus);
        statusMessageField = (TextView) view.findViewById(R.id.textViewSettingsStatusMessage);
        SettingsClickListener listener = new SettingsClickListener(this);
        // Every row listed here gets the same listener; a row left out of this array never
        // responds to taps.
        for (int id : new int[]{R.id.imageViewSettingsAvatar, R.id.textViewSettingsName, R.id.textViewSettingsStatus,
                R.id.textViewSettingsStatusMessage, R.id.textViewSettingsLanguage, R.id.textViewSettingsChat,
                R.id.textViewSettingsBlockedUsers, R.id.textViewSettingsWallpaper}) {
            view.findViewById(id).setOnClickListener(listener);
        }
        receiver = new StatusRefreshReceiver(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SessionData session = SessionData.getInstance();
        // The session's name takes precedence; until a heartbeat has filled it, the name saved
        // under USER_NAME is shown.
        userNameField.setText(session.getName() != null ? session.getName() : PreferenceHelper.get("USER_NAME"));
        // The status comes from the session first, then from the saved STATUS, then STATUSES[0].
        // For example, with no session status and nothing saved, available is shown.
        applyStatus(session.getStatus() != null ? session.getStatus()
                : PreferenceHelper.contains("STATUS") ? PreferenceHelper.get("STATUS") : STATUSES[0]);
        // Feeds the receiver a copy of the user-info broadcast, so its refresh runs now instead of
        // waiting for the next heartbeat.
        receiver.onReceive(getActivity(), new Intent().putExtra("REFRESH_USER_STATUS", 1));
        // Registered after that direct call; onPause undoes the registration.
        CommonUtils.registerReceiver(getActivity(), receiver, "ONE_ON_ONE_HEARTBEAT_UPDATAION");
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    /** Shows the status by its name and icon. */
    void applyStatus(String status) {
        // indexOf returns -1 for a status outside STATUSES, and the raw status text is then shown
        // instead of a name. For example, busy has index 1 and is shown as the second entry of
        // status_names.
        int index = Arrays.asList(STATUSES).indexOf(status);
        statusField.setText(index < 0 ? status : getResources().getStringArray(R.array.status_names)[index]);
        // Every status other than available and busy, invisible included, gets the offline icon.
        statusIcon.setImageResource("available".equals(status) ? R.drawable.ic_user_available
                : "busy".equals(status) ? R.drawable.ic_user_busy : R.drawable.ic_user_offline);
    }

    void showStatusDialog() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.settings_status)
                .setItems(R.array.status_names, new StatusSelectListener(this, STATUSES))
                .setNegativeButton(R.string.cancel, new DismissDialogListener(this)).show();
    }

    void showLanguageDialog() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.settings_language)
                .setItems(languages, new LanguageSelectListener(this))
                .setNegativeButton(R.string.cancel, new DismissDialogListener(this)).show();
    }

    /** A dialog to type the new name (name true) or status message; the request goes on its button. */
    void showTextDialog(boolean name) {
        EditText field = new EditText(getActivity());
        // The field starts with the text now shown, so the user edits the current value.
        field.setText(name ? userNameField.getText() : statusMessageField.getText());
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(name ? R.string.hint_name : R.string.settings_status_message).setView(field)
                .setPositiveButton(R.string.submit, null)
                .setNegativeButton(R.string.cancel, new DismissDialogListener(this)).show();
        // getButton returns the button only after show(), so this line must follow it. Replacing
        // the button's click listener also removes the dialog's automatic dismiss, so closing the
        // dialog is left to the submit path.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new SettingTextSubmitListener(this, dialog, field, name));
    }

    /** Lets the user take a picture or pick one from the gallery for the avatar. */
    void pickAvatar() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Set before the chooser opens: the camera writes straight into it, and a gallery pick is
        // copied into it later.
        imageUri = ImageSharing.getOutputMediaFileUri(1, false);
        List<Intent> cameraIntents = new ArrayList<Intent>();
        // Makes one capture intent for each installed camera app, each told to save to imageUri,
        // and offers them in the same chooser as the gallery.
        for (ResolveInfo res : getActivity().getPackageManager().queryIntentActivities(captureIntent, 0)) {
            cameraIntents.add(new Intent(captureIntent).setPackage(res.activityInfo.packageName)
                    .putExtra(MediaStore.EXTRA_OUTPUT, imageUri));
        }
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.settings_avatar));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        startActivityForResult(chooserIntent, 1);
    }

    /** A picture from the camera (in imageUri) or the gallery (the result's data) goes up as the new avatar. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other request code leaves the avatar unchanged.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            // A gallery result carries a content URI, whose bytes are copied into imageUri's file
            // so both sources upload the same way. A result without a data URI is taken as a
            // camera shot already written to imageUri.
            if (data != null && data.getData() != null) {
                OutputStream out = new FileOutputStream(imageUri.getPath());
                FileSharing.copy(getActivity().getContentResolver().openInputStream(data.getData()), out);
                out.close();
            }
            ImageSharing.uploadAvatar(imageUri.getPath(), new AvatarChangeHandler(this, new AvatarChangeCallbacks(this)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

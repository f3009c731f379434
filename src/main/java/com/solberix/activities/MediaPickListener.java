/*
 * Handles a chat's attach button. It lists five sources and starts the system screen for the one
 * chosen, with request code PICTURE plus the chosen position. pickedPath turns the result back
 * into a file path. Content from a provider is copied into the app's external files folder first.
 * cameraUri is the one piece of state shared between starting the camera and reading its result.
 * audioPreview prepares a recorded clip and shows it in a send or cancel dialog.
 */
package com.solberix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.plugins.FileSharing;
import com.solberix.plugins.ImageSharing;
import com.solberix.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The attach button of a chat: offers a picture from the camera or the gallery, a file, an audio
 * recording or a video, and starts the system's screen for it (the device: camera, gallery,
 * microphone); the chat gets its result under the request code of the choice (PICTURE to VIDEO).
 */
class MediaPickListener implements View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * The codes are consecutive, so PICTURE plus a dialog position gives the code. The order of
     * R.array.media_options must follow PICTURE, GALLERY, FILE, AUDIO, VIDEO.
     */
    static final int PICTURE = 101, GALLERY = 102, FILE = 103, AUDIO = 104, VIDEO = 105;
    /** Where the camera puts the picture it takes. */
    static Uri cameraUri;

    final Activity activity;

    MediaPickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(activity).setItems(R.array.media_options, this).show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent;
        // The dialog position maps to a code, so position 2 gives 103, which is FILE.
        switch (PICTURE + which) {
            case PICTURE:
                // Set before the camera starts, because pickedPath reads it when the result comes
                // back.
                cameraUri = ImageSharing.getOutputMediaFileUri(1, false);
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                break;
            case GALLERY:
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                break;
            case FILE:
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
                break;
            case AUDIO:
                intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                break;
            // Position 4, which is VIDEO, and any other position falls here and picks a video.
            default:
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        // The same sum is the request code, so the result can be traced back to the choice.
        activity.startActivityForResult(intent, PICTURE + which);
    }

    /**
     * The path of what the system's screen handed back: the camera's picture, a picked file, or a
     * copy in the app's folder of picked content; null when nothing came back.
     */
    static String pickedPath(Context context, int requestCode, int resultCode, Intent data) {
        // Cancelled results and request codes outside 101 to 105 both give null.
        if (resultCode != Activity.RESULT_OK || requestCode < PICTURE || requestCode > VIDEO) {
            return null;
        }
        if (requestCode == PICTURE) {
            // The camera writes to cameraUri and returns no data Uri, so the path comes from that
            // field.
            return cameraUri == null ? null : cameraUri.getPath();
        }
        Uri uri = data == null ? null : data.getData();
        // A file Uri already names a path on disk, so it is returned without a copy.
        if (uri == null || "file".equals(uri.getScheme())) {
            return uri == null ? null : uri.getPath();
        }
        // Used when the provider gives no display name, for example "picked-1700000000000".
        String name = "picked-" + System.currentTimeMillis();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            // getName keeps only the last part of the display name, so the copy stays directly in
            // the app's folder.
            name = cursor.moveToFirst() ? new File(cursor.getString(0)).getName() : name;
            cursor.close();
        }
        // A picked item with the same name overwrites an earlier copy.
        File copy = new File(context.getExternalFilesDir(null), name);
        try {
            FileOutputStream out = new FileOutputStream(copy);
            FileSharing.copy(context.getContentResolver().openInputStream(uri), out);
            out.close();
            // The copy's path is returned, not the content Uri, so callers always receive a file
            // path.
            return copy.getPath();
        } catch (IOException e) {
            // A failed copy gives null, the same as no result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the dialog that plays a recorded clip before it is sent (send sends it), with the clip's
     * length, and returns its view; the player holds the clip.
     */
    static View audioPreview(Activity activity, MediaPlayer player, String path, DialogInterface.OnClickListener send) throws IOException {
        player.setDataSource(path);
        // Prepared synchronously, because getDuration below needs a prepared player.
        player.prepare();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_audio_preview, null);
        ((SeekBar) view.findViewById(R.id.seekBarAudioPreview)).setMax(player.getDuration());
        ((TextView) view.findViewById(R.id.textViewAudioPreviewTime)).setText(CommonUtils.convertTimeStampToDurationTime(player.getDuration()));
        new AlertDialog.Builder(activity).setView(view).setMessage(R.string.send_audio).setPositiveButton(R.string.send, send)
                .setNegativeButton(R.string.cancel, new NoOpDialogListener()).show();
        // The view is returned so the caller can update its seek bar and time while the clip
        // plays.
        return view;
    }
}

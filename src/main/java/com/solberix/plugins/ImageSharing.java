/*
 * Writes pictures into the app's external pictures folder and sends them. sendImage re-encodes the
 * chosen picture to a new JPEG there, remembers its path in the instance, and uploads it with an
 * ImageSharingHandler that holds this object. The result comes back through access$3400 or
 * access$3500, which read that path when saving the sent copy, so one instance serves one send at
 * a time. Avatars go up through the same upload with the type "avatar".
 */
package com.solberix.plugins;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.solberix.helpers.BitmapProcessingHelper;
import com.solberix.helpers.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pictures the app takes or receives, kept in its pictures folder.
 */
public class ImageSharing {

    /**
     * A new file for a picture (type 1, an image): under "Received" when it comes from someone
     * else, else directly in the pictures folder.
     */
    public static Uri getOutputMediaFileUri(int type, boolean received) {
        File folder = PreferenceHelper.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Pictures from someone else go into a subfolder, apart from the user's own.
        if (received) {
            folder = new File(folder, "Received");
        }
        // mkdirs creates the folder and any missing parents, and does nothing when it already
        // exists.
        folder.mkdirs();
        // Named by the current milliseconds, e.g. IMG_1700000000123.jpg.
        return Uri.fromFile(new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }

    /** The picture being sent: scaled and turned as it shows, in the pictures folder. */
    String imagePath;

    /** Sends the picture at the path (the camera's or the gallery's) to the buddy id, or the chatroom id with isChatroom. */
    public void sendImage(String path, long id, boolean isChatroom) {
        try {
            // Not received, so the JPEG goes straight into the pictures folder, not into Received.
            imagePath = getOutputMediaFileUri(1, false).getPath();
            FileOutputStream out = new FileOutputStream(imagePath);
            // Re-encoded as JPEG at quality 90, so the upload is always this copy and never the
            // original file.
            BitmapProcessingHelper.createBitmap(path, false).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Closed before the upload, so every byte is on disk when the upload thread reads the
            // file.
            out.close();
            FileSharing.upload(new File(imagePath), "image", id, isChatroom, new ImageSharingHandler(this, isChatroom, id));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The picture that the chatroom's message (the server's id) holds, shown as sent. */
    static void access$3400(ImageSharing owner, Long messageId, long chatroomId) {
        // The chatroom's reply already arrives here as a Long id.
        FileSharing.saveSent(FileSharing.TYPE_IMAGE, messageId, chatroomId, true, owner.imagePath);
    }

    /** The picture that the buddy's message (the server's id, as text) holds, shown as sent. */
    static void access$3500(ImageSharing owner, String messageId, long buddyId) {
        // The one-to-one reply carries the id as text, trimmed before parsing.
        FileSharing.saveSent(FileSharing.TYPE_IMAGE, Long.valueOf(messageId.trim()), buddyId, false, owner.imagePath);
    }

    /**
     * Uploads the picture at the path as the user's avatar; the handler gets the server's reply as
     * a message whose what is the HTTP status (0 when there was none) and whose obj is the reply.
     */
    public static void uploadAvatar(String path, Handler handler) {
        // With id 0 and isChatroom false the form sends "to" as 0; the type "avatar" marks the
        // upload.
        FileSharing.upload(new File(path), "avatar", 0, false, handler);
    }
}

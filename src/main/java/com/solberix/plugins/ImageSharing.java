package com.solberix.plugins;

import android.net.Uri;
import android.os.Environment;

import com.solberix.helpers.PreferenceHelper;

import java.io.File;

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
        if (received) {
            folder = new File(folder, "Received");
        }
        folder.mkdirs();
        return Uri.fromFile(new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }
}

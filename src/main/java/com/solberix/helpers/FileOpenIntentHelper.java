/*
 * Builds a view intent for a local path or a URL and lets the system choose the app that opens it.
 */
package com.solberix.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Opens a file of a chat message in the app that the system picks for its type.
 */
public class FileOpenIntentHelper {

    /** Opens the file at a path on the device, or at a URL; its type comes from its extension. */
    public static void openFile(Context context, String path) {
        // Anything containing a scheme separator is parsed as a URL; a plain path becomes a file
        // URI. For example, /sdcard/a.JPG gives the extension jpg and the type image/jpeg.
        Uri uri = path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        // Required because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

package com.solberix.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Opens a file of a chat message in the app that the system picks for its type.
 */
public class FileOpenIntentHelper {

    /**
     * Opens the file at a path on the device (which the other app reads through the app's file
     * provider), or at a URL; its type comes from its extension.
     */
    public static void openFile(Context context, String path) {
        Uri uri = path.contains("://") ? Uri.parse(path) : FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(path));
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}

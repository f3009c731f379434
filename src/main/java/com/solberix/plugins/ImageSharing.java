package com.solberix.plugins;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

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

    /**
     * Uploads the picture at the path as the user's avatar; the handler gets the server's reply as
     * a message whose what is the HTTP status (0 when there was none) and whose obj is the reply.
     */
    public static void uploadAvatar(final String path, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(URLFactory.getChangeAvatarURL()).openConnection();
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(("basedata=" + URLEncoder.encode(PreferenceHelper.get("BASE_DATA"), "UTF-8") + "&avatar="
                            + URLEncoder.encode(Base64.encodeToString(read(new FileInputStream(path)), Base64.NO_WRAP), "UTF-8")).getBytes("UTF-8"));
                    out.close();
                    int status = connection.getResponseCode();
                    String reply = new String(read(status < 400 ? connection.getInputStream() : connection.getErrorStream()), "UTF-8");
                    handler.obtainMessage(status, reply).sendToTarget();
                } catch (Exception e) {
                    handler.obtainMessage(0, String.valueOf(e)).sendToTarget();
                }
            }
        }).start();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}

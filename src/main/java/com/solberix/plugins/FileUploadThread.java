/*
 * Runs one upload off the main thread and reports back to the handler in one Message. what holds
 * the HTTP status, or 0 on an I/O failure, and obj holds the reply body or the exception's text.
 * The form carries the session's BASE_DATA, the target under "chatroomid" or "to", the type and
 * the file name, then the file's bytes. A run that returns normally or fails with an IOException
 * sends one message.
 */
package com.solberix.plugins;

import android.os.Handler;
import android.os.Message;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the file as a multipart form to upload.php and hands the reply's status code and text to the handler.
 */
class FileUploadThread extends Thread {

    private final File file;
    private final String type;
    private final long id;
    private final boolean isChatroom;
    private final Handler handler;

    FileUploadThread(File file, String type, long id, boolean isChatroom, Handler handler) {
        this.file = file;
        this.type = type;
        this.id = id;
        this.isChatroom = isChatroom;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Obtained from the handler so it targets that handler; it is filled in below whichever
        // way the upload ends.
        Message message = handler.obtainMessage();
        try {
            String url = URLFactory.getUploadURL();
            if (url.startsWith("https")) {
                CommonUtils.allowHttpsConnection();
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // "chat" plus the current time in milliseconds separates the parts. The same string
            // opens each part and, followed by "--", ends the body.
            String boundary = "chat" + System.currentTimeMillis();
            connection.setDoOutput(true);
            // A chunk length of 0 lets the connection pick its default size, so the file is
            // streamed instead of buffered whole to compute a Content-Length.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // Name and value pairs flattened into one array: even indexes hold field names, odd
            // ones their values, read two at a time below.
            String[] fields = {"basedata", PreferenceHelper.get("BASE_DATA"), isChatroom ? "chatroomid" : "to",
                    String.valueOf(id), "type", type, "name", file.getName()};
            for (int i = 0; i < fields.length; i += 2) {
                // writeBytes keeps only the low byte of each char, so it is used just for ASCII
                // headers; the values are encoded as UTF-8 on the next line.
                out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n");
                out.write(fields[i + 1].getBytes("UTF-8"));
                out.writeBytes("\r\n");
            }
            // The file part's filename is always "file"; the real name travels in the "name" field
            // above.
            out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n");
            FileSharing.copy(new FileInputStream(file), out);
            // A CRLF ends the file's bytes, then "--boundary--" closes the form.
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            // Closing the stream finishes the chunked body; getResponseCode then waits for the
            // server's reply.
            out.close();
            message.what = connection.getResponseCode();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Statuses of 400 and up carry their body on the error stream, which can be null; obj
            // is then an empty string.
            InputStream in = message.what < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                FileSharing.copy(in, reply);
            }
            message.obj = reply.toString("UTF-8");
        } catch (IOException e) {
            message.what = 0;
            message.obj = String.valueOf(e);
        }
        handler.sendMessage(message);
    }
}

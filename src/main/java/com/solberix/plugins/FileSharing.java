/*
 * Stores and announces chat messages that carry files. Uploads run on FileUploadThread, and its
 * handler brings back the server's message id. saveSent then writes the user's own copy to the
 * chatroom or one-to-one table and broadcasts, so the open chat reloads. update rewrites a
 * received message's type and text after a download, and received maps a server feed item to the
 * type, text and image URL its row shows.
 */
package com.solberix.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.orm.SugarRecord;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.ChatroomMessage;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.SessionData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files sent in chats. Each file goes to the server's upload.php as the kind it is sent as
 * (image, file, audio or video); the server keeps it and passes a message with its URL to the
 * buddy or the chatroom.
 */
public class FileSharing {

    /** What a media message's type says its row shows ("6" a video being sent, "10" and "18" one downloading). */
    public static final String TYPE_IMAGE = "2", TYPE_FILE = "3", TYPE_AUDIO = "4", TYPE_VIDEO_LINK = "5",
            TYPE_VIDEO_STORED = "7", TYPE_VIDEO_FAILED = "11";

    /** The path of the file being sent, for the handler that shows it as sent. */
    static String filePath;

    /** Sends the file (a file URI) to the buddy id, or to the chatroom id with isChatroom. */
    public static void sendFile(Context context, Uri fileUri, long id, boolean isChatroom) {
        // Stored statically for the handler; each new send overwrites it.
        filePath = fileUri.getPath();
        File file = new File(filePath);
        // The upload's type field is "file" whatever the file holds; the handler gets the target
        // and the bare file name.
        upload(file, "file", id, isChatroom, new FileSharingHandler(isChatroom, id, file.getName()));
    }

    /** The file that the chatroom's message (the server's id) holds, shown as sent. */
    static void sendFileById(Long messageId, long chatroomId, String filePath, String fileName) {
        // The text is NAME#PATH, the same NAME#URL shape that received builds, with the name
        // before the '#'.
        saveSent(TYPE_FILE, messageId, chatroomId, true, fileName + "#" + filePath);
    }

    /** The file that the message (the server's id, as its reply's text) holds, shown as sent. */
    static void sendFileByStringId(String messageId, long id, String filePath, String fileName, boolean isChatroom) {
        // trim() drops whitespace around the id in the server's reply. Long.valueOf throws
        // NumberFormatException if what remains is not a number.
        saveSent(TYPE_FILE, Long.valueOf(messageId.trim()), id, isChatroom, fileName + "#" + filePath);
    }

    /** Keeps the user's own copy of a message with a file that the server took, and shows it in the chat. */
    static void saveSent(String type, Long messageId, long id, boolean isChatroom, String text) {
        if (isChatroom) {
            ChatroomMessage message = new ChatroomMessage();
            message.remoteId = messageId;
            message.chatroomId = id;
            // The sender is always the signed-in user, because these are the user's own uploads.
            message.fromId = SessionData.getInstance().getId();
            message.message = text;
            // The copy is stamped with the device clock, not a server time.
            message.sentTimestamp = System.currentTimeMillis();
            message.type = type;
            message.save();
        } else {
            // The row of a video while it was sent (remote id 0, by its name) gives way to the sent one
            SugarRecord.deleteAll(OneOnOneMessage.class, "remote_id = ? AND type = ? AND message = ?", "0", "6", new File(text).getName());
            new OneOnOneMessage(messageId, SessionData.getInstance().getId(), id, text, System.currentTimeMillis(), 1, 1, type, "", 1, 1).save();
        }
        // Broadcast after the save, so a chat that reloads on it already finds the new row.
        PreferenceHelper.getContext().sendBroadcast(new Intent(action(isChatroom)).putExtra("NEW_MESSAGE", 1));
    }

    /** The broadcast that the open chat, or chatroom, reloads its messages on. */
    static String action(boolean isChatroom) {
        // Chatrooms and one-to-one chats listen on different actions, so isChatroom picks which
        // screen reloads.
        return isChatroom ? "CHATROOM_HEARTBEAT_UPDATAION" : "EVENT_NEW_MESSAGE_ONE_ON_ONE";
    }

    /** Sets the type of the received message with that remote id, and its text to the path when one is given. */
    static void update(long remoteId, boolean isChatroom, String type, String path) {
        // SugarRecord's find takes its arguments as strings.
        String[] id = {String.valueOf(remoteId)};
        if (isChatroom) {
            // Every row with this remote id is updated. If none match, only the broadcast below
            // happens.
            for (ChatroomMessage message : ChatroomMessage.find(ChatroomMessage.class, "remote_id = ?", id)) {
                message.type = type;
                // A null path keeps the old text, as a failed video download passes.
                message.message = path == null ? message.message : path;
                message.save();
            }
        } else {
            for (OneOnOneMessage message : SugarRecord.find(OneOnOneMessage.class, "remote_id = ?", id)) {
                message.type = type;
                message.message = path == null ? message.message : path;
                message.save();
            }
        }
        PreferenceHelper.getContext().sendBroadcast(new Intent(action(isChatroom)).putExtra("NEW_MESSAGE", 1));
    }

    /**
     * Posts the file as a multipart form on a thread of its own, to the buddy (or chatroom) id;
     * the handler gets the reply's status code as what (0 when the server was not reached) and
     * its text as obj.
     */
    static void upload(File file, String type, long id, boolean isChatroom, Handler handler) {
        // Returns at once; the result arrives later on the handler's thread.
        new FileUploadThread(file, type, id, isChatroom, handler).start();
    }

    /** Copies the stream to the other, and closes the one read. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // in is closed even if a write throws. out stays open, so the caller can write more after
        // the copy, as the multipart form's closing boundary does.
        try {
            byte[] buffer = new byte[8192];
            // Reads up to 8192 bytes at a time; a read of -1 at the end of the stream stops the
            // loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    /**
     * A message of the feed ("media": image, file, audio or video, "name", "message" its URL) as its
     * row shows it: its type, text ("NAME#URL" for a picture or file, the URL for audio and video)
     * and image URL (a video's); a text message is type "0".
     */
    public static String[] received(JSONObject json) throws JSONException {
        // getString throws if "message" is absent; optString gives "" for a missing "media", which
        // falls to the default case.
        String url = json.getString("message");
        switch (json.optString("media")) {
            case "image":
                // With U the message's URL, {"media":"image","name":"a.jpg","message":U} gives
                // {"2", "a.jpg#" + U, ""}.
                return new String[]{TYPE_IMAGE, json.getString("name") + "#" + url, ""};
            case "file":
                return new String[]{TYPE_FILE, json.getString("name") + "#" + url, ""};
            case "audio":
                return new String[]{TYPE_AUDIO, url, ""};
            case "video":
                // A video's URL also serves as its image URL, the third element.
                return new String[]{TYPE_VIDEO_LINK, url, url};
            default:
                // Text messages and any unknown media keep the message as their text, with type
                // "0".
                return new String[]{"0", url, ""};
        }
    }
}

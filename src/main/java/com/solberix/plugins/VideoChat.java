/*
 * Sends generic form requests and opens VideoChatActivity for conferences. request takes its pairs
 * as a flat varargs list and passes the reply to the given callbacks. setAVConferenceRoomName
 * pulls the room name out of a server reply, and the caller passes it on to startConference or
 * startAudioConference, which differ only in the VIDEO extra.
 */
package com.solberix.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.videochat.VideoChatActivity;

/**
 * Audio and video conferences of the current chatroom, and the requests for a call's, broadcast's
 * or board's room that the chats send.
 */
public class VideoChat {

    /** Sends the request with its name and value pairs; the callbacks get the server's reply. */
    public static void request(Context context, String url, VolleyAjaxCallbacks callbacks, Object... params) {
        VolleyHelper helper = new VolleyHelper(context, url, callbacks);
        // params alternate name and value and must have an even length: ("id", 5, "to", 7) sends
        // id=5 and to=7.
        for (int i = 0; i < params.length; i += 2) {
            // Values are turned into text with String.valueOf, so a null value is sent as "null".
            helper.addNameValuePair((String) params[i], String.valueOf(params[i + 1]));
        }
        helper.sendAjax();
    }

    /** A new write board's id. */
    public static String newBoardId() {
        // A random UUID without its dashes: 32 hex characters.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** The room named in the server's reply "jqcc.kind(room)", or "" when it names none. */
    public static String setAVConferenceRoomName(String response) {
        int open = response.indexOf('(');
        // All three checks must pass; otherwise an empty string comes back.
        if (!response.startsWith("jqcc") || open < 0 || !response.endsWith(")")) {
            return "";
        }
        // Everything between the first '(' and the final ')': "jqcc.video(abc123)" gives "abc123".
        return response.substring(open + 1, response.length() - 1);
    }

    /**
     * Opens VideoChatActivity in the room with video on.
     */
    public static void startConference(String roomName, Activity activity) {
        activity.startActivity(conference(roomName, activity).putExtra("VIDEO", true));
    }

    public static void startAudioConference(String roomName, Activity activity) {
        activity.startActivity(conference(roomName, activity).putExtra("VIDEO", false));
    }

    private static Intent conference(String roomName, Activity activity) {
        Intent intent = new Intent(activity, VideoChatActivity.class);
        intent.putExtra("ROOM_NAME", roomName);
        // AUDIO is true for both kinds; only VIDEO tells them apart.
        intent.putExtra("AUDIO", true);
        return intent;
    }
}

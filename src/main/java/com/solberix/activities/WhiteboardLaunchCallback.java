/*
 * Opens WhiteboardActivity with the room name from the server's JSON reply, and does nothing when
 * the reply has no room key. Unparseable JSON is printed and swallowed; a failed request only logs
 * an error.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.Logger;

import org.json.JSONObject;

class WhiteboardLaunchCallback implements VolleyAjaxCallbacks {
    final ChatroomActivity activity;

    WhiteboardLaunchCallback(ChatroomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void successCallback(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("room")) {
                Intent i = new Intent(activity.getApplicationContext(),
                        WhiteboardActivity.class);
                i.putExtra("ROOM_NAME", jsonObject.getString("room"));
                activity.startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void failCallback(String result, boolean isNetError) {
        Logger.error("white board sucess fail");
    }
}

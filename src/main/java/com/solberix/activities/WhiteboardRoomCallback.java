/*
 * Opens WhiteboardActivity for the room named in the server's JSON reply; a reply without a room
 * field does nothing, a reply that is not JSON is printed, and a failed request is only logged.
 */
package com.solberix.activities;

import android.content.Intent;

import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.Logger;

import org.json.JSONObject;

class WhiteboardRoomCallback implements VolleyAjaxCallbacks {

    final SingleChatActivity activity;


    WhiteboardRoomCallback(SingleChatActivity activity) {

        this.activity = activity;
    }

    @Override
    public void successCallback(String result) {

        try {
            JSONObject obj = new JSONObject(result);
            if (obj.has("room")) {
                Intent i =
                        new Intent(activity.getApplicationContext(),
                                WhiteboardActivity.class);
                // The room string is passed unchanged as ROOM_NAME.
                i.putExtra("ROOM_NAME", obj.getString("room"));
                activity.startActivity(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void failCallback(String result, boolean showError) {


        Logger.error("white board sucess fail");
    }
}

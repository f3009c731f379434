/*
 * Reads the reply to one unblock request and shows the stored message toast only when "result" is
 * the string "0". Any other value is ignored. Unparseable JSON or a missing key is printed and
 * dropped, and network failures are dropped silently.
 */
package com.solberix.activities;

import android.widget.Toast;

import com.solberix.interfaces.VolleyAjaxCallbacks;

import org.json.JSONObject;

class UnblockResultCallback implements VolleyAjaxCallbacks {
    final UnblockClickListener parent;

    UnblockResultCallback(UnblockClickListener unblockClickListener) {
        this.parent = unblockClickListener;
    }

    @Override
    public void successCallback(String response) {
        try {
            JSONObject object = new JSONObject(response);
            if (object.getString("result").equals("0")) {
                Toast.makeText(parent.activity.getApplicationContext(), parent.message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void failCallback(String response, boolean isAborted) {

    }
}

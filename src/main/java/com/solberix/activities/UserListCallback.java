/*
 * Fills the unblock screen from the blocked-users reply. Each value of the top-level JSON object
 * is a user whose id and name are appended to parallel lists in key iteration order. setupList
 * then builds the list.
 */
package com.solberix.activities;

import com.solberix.interfaces.VolleyAjaxCallbacks;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

class UserListCallback implements VolleyAjaxCallbacks {
    final UnblockuserActivity activity;

    UserListCallback(UnblockuserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void successCallback(String response) {
        try {
            // Both lists are replaced before parsing. A failed parse therefore leaves them new but
            // possibly partly filled, and setupList is skipped.
            activity.userNames = new ArrayList<>();
            activity.userIds = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(response);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject user = jsonObject.getJSONObject(key);
                activity.userIds.add(user.getString("id"));
                activity.userNames.add(user.getString("name"));
            }

            activity.setupList();
            activity.hideProgress();
        } catch (Exception e) {
            e.printStackTrace();
            activity.hideProgress();
        }
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
        // The progress is hidden on every outcome, including network failure.
        activity.hideProgress();
    }
}

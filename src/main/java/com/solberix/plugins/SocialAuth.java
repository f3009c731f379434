/*
 * Builds a JSON object with a Facebook user's network, id and name.
 */
package com.solberix.plugins;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The social sign-in details a login sends to the chat server (social_details).
 */
public class SocialAuth {

    /** {"network": "facebook", "id", "name"} of the signed-in Facebook user. */
    public static JSONObject formatFacebookJSON(GraphUser user) {
        JSONObject details = new JSONObject();
        try {
            details.put("network", "facebook");
            details.put("id", user.getId());
            details.put("name", user.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return details;
    }
}

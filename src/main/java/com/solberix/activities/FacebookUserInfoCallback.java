/*
 * When Facebook reports user info and the LOGGED_IN preference is not "1", posts a login request
 * with the Facebook id as username, an empty password and the formatted social details, then tells
 * the activity a login has started.
 */
package com.solberix.activities;

import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton.UserInfoChangedCallback;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.plugins.SocialAuth;

class FacebookUserInfoCallback implements UserInfoChangedCallback {

    final SocialAuthActivity activity;


    FacebookUserInfoCallback(SocialAuthActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onUserInfoFetched(GraphUser graphUser) {
        // A null user or an existing login skips the request, so repeated info callbacks do not
        // post again.
        if (graphUser != null) {
            if (!"1".equals(PreferenceHelper.get("LOGGED_IN"))) {
                VolleyHelper helper =
                        new VolleyHelper(activity, URLFactory.getLoginURL(),
                                new FacebookLoginCallback(this));
                helper.addNameValuePair("username",
                        graphUser.getId());
                helper.addNameValuePair("password", "");
                helper.addNameValuePair(
                        "social_details",
                        SocialAuth.formatFacebookJSON(graphUser)
                                .toString());
                helper.sendAjax();
                activity.onLoginStarted();
            }
        }
    }
}

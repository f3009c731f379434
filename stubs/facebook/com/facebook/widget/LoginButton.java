/*
 * Unlike the SDK's button, which runs Facebook login over the network, a tap here only reads the
 * facebook.user property and calls back at once.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook SDK's LoginButton (the sign-in service is not rebuilt here). A tap
 * signs in the user that the setting facebook.user names as "id:name" and hands it to the
 * UserInfoChangedCallback; without the setting nobody is signed in and the callback gets null.
 */
public class LoginButton extends Button {

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private UserInfoChangedCallback userInfoChangedCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new SignInClickListener());
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        userInfoChangedCallback = callback;
    }

    private class SignInClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            String setting = System.getProperty("facebook.user", "");
            GraphUser user = setting.contains(":") ? new SignedInUser(setting.split(":", 2)) : null;
            if (userInfoChangedCallback != null) {
                userInfoChangedCallback.onUserInfoFetched(user);
            }
        }
    }

    private static class SignedInUser implements GraphUser {
        private final String[] idAndName;

        SignedInUser(String[] idAndName) {
            this.idAndName = idAndName;
        }

        @Override
        public String getId() {
            return idAndName[0];
        }

        @Override
        public String getName() {
            return idAndName[1];
        }
    }
}

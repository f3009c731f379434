/*
 * Opens the single-player game screen on a tap when the device is online. Otherwise it shows a
 * short toast. The toast uses the text from get24 on the fragment's language object when both
 * exist, and a fixed English message when either is null.
 */
package com.solberix.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.solberix.activities.SinglePlayerGameActivity;
import com.solberix.utils.CommonUtils;

class OneOnOneConnectClickListener implements View.OnClickListener {

    final OneOnOneFragment fragment;

    OneOnOneConnectClickListener(final OneOnOneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (CommonUtils.isConnected()) {
            final Intent intent = new Intent(fragment.getActivity(), SinglePlayerGameActivity.class);
            fragment.startActivity(intent);
        }
        else {
            // The two null checks share the same fallback text, so a missing language object and a
            // missing entry look the same to the user.
            if (fragment.language != null) {
                if (fragment.language.get24() != null) {
                    Toast.makeText(fragment.getActivity(), fragment.language.get24(), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(fragment.getActivity(), "Unable to connect. Please check your internet connection.", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(fragment.getActivity(), "Unable to connect. Please check your internet connection.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}

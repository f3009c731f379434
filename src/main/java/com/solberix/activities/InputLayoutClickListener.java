/*
 * A click listener that opens the activity's smiley keyboard inside the layout given at
 * construction; the view that was clicked is ignored.
 */
package com.solberix.activities;

import android.view.View;
import android.widget.RelativeLayout;

class InputLayoutClickListener implements View.OnClickListener
{
	final ChatroomActivity activity;

	final RelativeLayout layout;

	InputLayoutClickListener (final ChatroomActivity chatroomActivity, final RelativeLayout relativeLayout) {
		activity = chatroomActivity;
		layout = relativeLayout;
	}

	public void onClick (View v) {
		activity.smileyKeyboard.showKeyboard(layout);
	}
}

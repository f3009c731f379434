/*
 * A click listener that opens the activity's sticker keyboard inside the layout given at
 * construction, whichever view was clicked.
 */
package com.solberix.activities;

import android.view.View;
import android.widget.RelativeLayout;

class StickerLayoutClickListener implements View.OnClickListener
{
	final ChatroomActivity activity;

	final RelativeLayout layout;

	StickerLayoutClickListener (final ChatroomActivity chatroomActivity, final RelativeLayout relativeLayout) {
		activity = chatroomActivity;
		layout = relativeLayout;
	}

	public void onClick (View v) {
		activity.stickerKeyboard.showKeyboard(layout);
	}
}

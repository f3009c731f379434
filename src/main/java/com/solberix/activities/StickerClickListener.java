/*
 * Receives taps from the sticker grid, looks up the sticker name at the tapped position and sends
 * that sticker to the chatroom.
 */
package com.solberix.activities;

import com.solberix.sticker.adapter.StickerGridviewImageAdapter;

class StickerClickListener implements StickerGridviewImageAdapter.StickerClickInterface
{
	final ChatroomActivity activity;

	StickerClickListener (final ChatroomActivity chatroomActivity) {
		activity = chatroomActivity;
	}

	public void getClickedSticker (int position) {
		String stickerName = activity.stickerKeyboard.getClickedSticker(position);
		activity.sendSticker(stickerName);
	}
}

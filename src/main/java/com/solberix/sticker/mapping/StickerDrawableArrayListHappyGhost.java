/*
 * Builds, once at class load, an ordered list of Android drawable resource IDs, happ_1 through
 * happ_16, stored under a field whose name differs from the drawable prefix.
 */
package com.solberix.sticker.mapping;

import com.christlobby.chat.R;

import java.util.ArrayList;

public class StickerDrawableArrayListHappyGhost {
	/**
	 * Public, static and not final, so one mutable list is shared by every caller, and changes
	 * made anywhere are seen everywhere.
	 */
	public static ArrayList<Integer> stickerHappyGhost = new ArrayList<Integer>();
	static {
		// Each ID is appended in numeric order, so index i holds happ_(i+1): index 0 is happ_1 and
		// index 15 is happ_16.
		stickerHappyGhost.add(R.drawable.happ_1);
		stickerHappyGhost.add(R.drawable.happ_2);
		stickerHappyGhost.add(R.drawable.happ_3);
		stickerHappyGhost.add(R.drawable.happ_4);
		stickerHappyGhost.add(R.drawable.happ_5);
		stickerHappyGhost.add(R.drawable.happ_6);
		stickerHappyGhost.add(R.drawable.happ_7);
		stickerHappyGhost.add(R.drawable.happ_8);
		stickerHappyGhost.add(R.drawable.happ_9);
		stickerHappyGhost.add(R.drawable.happ_10);
		stickerHappyGhost.add(R.drawable.happ_11);
		stickerHappyGhost.add(R.drawable.happ_12);
		stickerHappyGhost.add(R.drawable.happ_13);
		stickerHappyGhost.add(R.drawable.happ_14);
		stickerHappyGhost.add(R.drawable.happ_15);
		stickerHappyGhost.add(R.drawable.happ_16);
	}
}

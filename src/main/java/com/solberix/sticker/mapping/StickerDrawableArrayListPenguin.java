/*
 * Builds, once at class load, an ordered list of Android drawable resource IDs, peng_1 through
 * peng_16.
 */
package com.solberix.sticker.mapping;

import com.christlobby.chat.R;

import java.util.ArrayList;

public class StickerDrawableArrayListPenguin {
	/**
	 * Public, static and not final, so one mutable list is shared by every caller, and changes
	 * made anywhere are seen everywhere.
	 */
	public static ArrayList<Integer> stickerPenguin = new ArrayList<Integer>();
	static {
		// Each ID is appended in numeric order, so index i holds peng_(i+1): index 0 is peng_1 and
		// index 15 is peng_16, giving valid indexes 0 to 15.
		stickerPenguin.add(R.drawable.peng_1);
		stickerPenguin.add(R.drawable.peng_2);
		stickerPenguin.add(R.drawable.peng_3);
		stickerPenguin.add(R.drawable.peng_4);
		stickerPenguin.add(R.drawable.peng_5);
		stickerPenguin.add(R.drawable.peng_6);
		stickerPenguin.add(R.drawable.peng_7);
		stickerPenguin.add(R.drawable.peng_8);
		stickerPenguin.add(R.drawable.peng_9);
		stickerPenguin.add(R.drawable.peng_10);
		stickerPenguin.add(R.drawable.peng_11);
		stickerPenguin.add(R.drawable.peng_12);
		stickerPenguin.add(R.drawable.peng_13);
		stickerPenguin.add(R.drawable.peng_14);
		stickerPenguin.add(R.drawable.peng_15);
		stickerPenguin.add(R.drawable.peng_16);
	}
}

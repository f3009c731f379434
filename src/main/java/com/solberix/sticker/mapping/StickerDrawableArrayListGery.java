/*
 * Builds, once at class load, an ordered list of Android drawable resource IDs, gery_1 through
 * gery_16.
 */
package com.solberix.sticker.mapping;

import com.christlobby.chat.R;

import java.util.ArrayList;

public class StickerDrawableArrayListGery {
	/**
	 * Public, static and not final, so one mutable list is shared by every caller, and changes
	 * made anywhere are seen everywhere.
	 */
	public static ArrayList<Integer> stickerGery = new ArrayList<Integer>();
	static {
		// Each ID is appended in numeric order, so index i holds gery_(i+1): index 0 is gery_1 and
		// index 15 is gery_16.
		stickerGery.add(R.drawable.gery_1);
		stickerGery.add(R.drawable.gery_2);
		stickerGery.add(R.drawable.gery_3);
		stickerGery.add(R.drawable.gery_4);
		stickerGery.add(R.drawable.gery_5);
		stickerGery.add(R.drawable.gery_6);
		stickerGery.add(R.drawable.gery_7);
		stickerGery.add(R.drawable.gery_8);
		stickerGery.add(R.drawable.gery_9);
		stickerGery.add(R.drawable.gery_10);
		stickerGery.add(R.drawable.gery_11);
		stickerGery.add(R.drawable.gery_12);
		stickerGery.add(R.drawable.gery_13);
		stickerGery.add(R.drawable.gery_14);
		stickerGery.add(R.drawable.gery_15);
		stickerGery.add(R.drawable.gery_16);
	}
}

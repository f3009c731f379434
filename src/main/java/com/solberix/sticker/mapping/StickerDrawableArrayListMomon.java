/*
 * Builds, once at class load, an ordered list of Android drawable resource IDs, momo_1 through
 * momo_16.
 */
package com.solberix.sticker.mapping;

import com.christlobby.chat.R;

import java.util.ArrayList;

public class StickerDrawableArrayListMomon {
	/**
	 * Public, static and not final, so one mutable list is shared by every caller, and changes
	 * made anywhere are seen everywhere.
	 */
	public static ArrayList<Integer> stickerMomon = new ArrayList<Integer>();
	static {
		// Each ID is appended in numeric order, so index i holds momo_(i+1): index 0 is momo_1 and
		// index 15 is momo_16; the list size is 16.
		stickerMomon.add(R.drawable.momo_1);
		stickerMomon.add(R.drawable.momo_2);
		stickerMomon.add(R.drawable.momo_3);
		stickerMomon.add(R.drawable.momo_4);
		stickerMomon.add(R.drawable.momo_5);
		stickerMomon.add(R.drawable.momo_6);
		stickerMomon.add(R.drawable.momo_7);
		stickerMomon.add(R.drawable.momo_8);
		stickerMomon.add(R.drawable.momo_9);
		stickerMomon.add(R.drawable.momo_10);
		stickerMomon.add(R.drawable.momo_11);
		stickerMomon.add(R.drawable.momo_12);
		stickerMomon.add(R.drawable.momo_13);
		stickerMomon.add(R.drawable.momo_14);
		stickerMomon.add(R.drawable.momo_15);
		stickerMomon.add(R.drawable.momo_16);
	}
}

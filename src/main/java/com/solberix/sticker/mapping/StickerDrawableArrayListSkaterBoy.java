/*
 * Builds, once at class load, an ordered list of Android drawable resource IDs, skat_1 through
 * skat_16, stored under a field whose name differs from the drawable prefix.
 */
package com.solberix.sticker.mapping;

import com.christlobby.chat.R;

import java.util.ArrayList;

public class StickerDrawableArrayListSkaterBoy {
	/**
	 * Public, static and not final, so one mutable list is shared by every caller, and changes
	 * made anywhere are seen everywhere.
	 */
	public static ArrayList<Integer> stickerSkaterBoy = new ArrayList<Integer>();
	static {
		// Each ID is appended in numeric order, so index i holds skat_(i+1): index 0 is skat_1 and
		// index 15 is skat_16.
		stickerSkaterBoy.add(R.drawable.skat_1);
		stickerSkaterBoy.add(R.drawable.skat_2);
		stickerSkaterBoy.add(R.drawable.skat_3);
		stickerSkaterBoy.add(R.drawable.skat_4);
		stickerSkaterBoy.add(R.drawable.skat_5);
		stickerSkaterBoy.add(R.drawable.skat_6);
		stickerSkaterBoy.add(R.drawable.skat_7);
		stickerSkaterBoy.add(R.drawable.skat_8);
		stickerSkaterBoy.add(R.drawable.skat_9);
		stickerSkaterBoy.add(R.drawable.skat_10);
		stickerSkaterBoy.add(R.drawable.skat_11);
		stickerSkaterBoy.add(R.drawable.skat_12);
		stickerSkaterBoy.add(R.drawable.skat_13);
		stickerSkaterBoy.add(R.drawable.skat_14);
		stickerSkaterBoy.add(R.drawable.skat_15);
		stickerSkaterBoy.add(R.drawable.skat_16);
	}
}

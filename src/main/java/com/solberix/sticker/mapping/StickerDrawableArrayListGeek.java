/*
 * Builds, once at class load, an ordered list of Android drawable resource IDs, geek_1 through
 * geek_16.
 */
package com.solberix.sticker.mapping;

import com.christlobby.chat.R;

import java.util.ArrayList;

public class StickerDrawableArrayListGeek {
	/**
	 * Public, static and not final, so one mutable list is shared by every caller, and changes
	 * made anywhere are seen everywhere.
	 */
	public static ArrayList<Integer> stickerGeek = new ArrayList<Integer>();
	static {
		// Each ID is appended in numeric order, so index i holds geek_(i+1): index 0 is geek_1 and
		// index 15 is geek_16.
		stickerGeek.add(R.drawable.geek_1);
		stickerGeek.add(R.drawable.geek_2);
		stickerGeek.add(R.drawable.geek_3);
		stickerGeek.add(R.drawable.geek_4);
		stickerGeek.add(R.drawable.geek_5);
		stickerGeek.add(R.drawable.geek_6);
		stickerGeek.add(R.drawable.geek_7);
		stickerGeek.add(R.drawable.geek_8);
		stickerGeek.add(R.drawable.geek_9);
		stickerGeek.add(R.drawable.geek_10);
		stickerGeek.add(R.drawable.geek_11);
		stickerGeek.add(R.drawable.geek_12);
		stickerGeek.add(R.drawable.geek_13);
		stickerGeek.add(R.drawable.geek_14);
		stickerGeek.add(R.drawable.geek_15);
		stickerGeek.add(R.drawable.geek_16);
	}
}

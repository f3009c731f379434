/*
 * Builds, once at class load, an ordered list of Android drawable resource IDs, litt_1 through
 * litt_16, stored under a field whose name differs from the drawable prefix.
 */
package com.solberix.sticker.mapping;

import com.christlobby.chat.R;

import java.util.ArrayList;

public class StickerDrawableArrayListLittleDyno {
	/**
	 * Public, static and not final, so one mutable list is shared by every caller, and changes
	 * made anywhere are seen everywhere.
	 */
	public static ArrayList<Integer> stickerLittleDyno = new ArrayList<Integer>();
	static {
		// Each ID is appended in numeric order, so index i holds litt_(i+1): index 0 is litt_1 and
		// index 15 is litt_16.
		stickerLittleDyno.add(R.drawable.litt_1);
		stickerLittleDyno.add(R.drawable.litt_2);
		stickerLittleDyno.add(R.drawable.litt_3);
		stickerLittleDyno.add(R.drawable.litt_4);
		stickerLittleDyno.add(R.drawable.litt_5);
		stickerLittleDyno.add(R.drawable.litt_6);
		stickerLittleDyno.add(R.drawable.litt_7);
		stickerLittleDyno.add(R.drawable.litt_8);
		stickerLittleDyno.add(R.drawable.litt_9);
		stickerLittleDyno.add(R.drawable.litt_10);
		stickerLittleDyno.add(R.drawable.litt_11);
		stickerLittleDyno.add(R.drawable.litt_12);
		stickerLittleDyno.add(R.drawable.litt_13);
		stickerLittleDyno.add(R.drawable.litt_14);
		stickerLittleDyno.add(R.drawable.litt_15);
		stickerLittleDyno.add(R.drawable.litt_16);
	}
}

/*
 * Builds, once at class load, an ordered list of Android drawable resource IDs, mons_1 through
 * mons_16.
 */
package com.solberix.sticker.mapping;

import com.christlobby.chat.R;

import java.util.ArrayList;

public class StickerDrawableArrayListMonster {
	/**
	 * Public, static and not final, so one mutable list is shared by every caller, and changes
	 * made anywhere are seen everywhere.
	 */
	public static ArrayList<Integer> stickerMonster = new ArrayList<Integer>();
	static {
		// Each ID is appended in numeric order, so index i holds mons_(i+1): index 0 is mons_1 and
		// index 15 is mons_16, giving valid indexes 0 to 15.
		stickerMonster.add(R.drawable.mons_1);
		stickerMonster.add(R.drawable.mons_2);
		stickerMonster.add(R.drawable.mons_3);
		stickerMonster.add(R.drawable.mons_4);
		stickerMonster.add(R.drawable.mons_5);
		stickerMonster.add(R.drawable.mons_6);
		stickerMonster.add(R.drawable.mons_7);
		stickerMonster.add(R.drawable.mons_8);
		stickerMonster.add(R.drawable.mons_9);
		stickerMonster.add(R.drawable.mons_10);
		stickerMonster.add(R.drawable.mons_11);
		stickerMonster.add(R.drawable.mons_12);
		stickerMonster.add(R.drawable.mons_13);
		stickerMonster.add(R.drawable.mons_14);
		stickerMonster.add(R.drawable.mons_15);
		stickerMonster.add(R.drawable.mons_16);
	}
}

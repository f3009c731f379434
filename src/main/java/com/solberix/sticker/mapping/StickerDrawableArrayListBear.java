/*
 * Builds, once at class load, an ordered list of Android drawable resource IDs, bear_1 through
 * bear_16.
 */
package com.solberix.sticker.mapping;

import com.christlobby.chat.R;

import java.util.ArrayList;

public class StickerDrawableArrayListBear {
	/**
	 * Public, static and not final, so one mutable list is shared by every caller, and changes
	 * made anywhere are seen everywhere.
	 */
	public static ArrayList<Integer> stickerBear = new ArrayList<Integer>();
	static {
		// Each ID is appended in numeric order, so index i holds bear_(i+1): index 0 is bear_1 and
		// index 15 is bear_16.
		stickerBear.add(R.drawable.bear_1);
		stickerBear.add(R.drawable.bear_2);
		stickerBear.add(R.drawable.bear_3);
		stickerBear.add(R.drawable.bear_4);
		stickerBear.add(R.drawable.bear_5);
		stickerBear.add(R.drawable.bear_6);
		stickerBear.add(R.drawable.bear_7);
		stickerBear.add(R.drawable.bear_8);
		stickerBear.add(R.drawable.bear_9);
		stickerBear.add(R.drawable.bear_10);
		stickerBear.add(R.drawable.bear_11);
		stickerBear.add(R.drawable.bear_12);
		stickerBear.add(R.drawable.bear_13);
		stickerBear.add(R.drawable.bear_14);
		stickerBear.add(R.drawable.bear_15);
		stickerBear.add(R.drawable.bear_16);
	}
}

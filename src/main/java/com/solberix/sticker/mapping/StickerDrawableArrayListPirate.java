/*
 * Builds, once at class load, an ordered list of Android drawable resource IDs, pira_1 through
 * pira_15.
 */
package com.solberix.sticker.mapping;

import com.christlobby.chat.R;

import java.util.ArrayList;

public class StickerDrawableArrayListPirate {
	/**
	 * Public, static and not final, so one mutable list is shared by every caller.
	 */
	public static ArrayList<Integer> stickerPirate = new ArrayList<Integer>();
	static {
		// Only 15 IDs are appended, in numeric order, so index i holds pira_(i+1), the size is 15
		// and valid indexes run 0 to 14, with index 14 being pira_15.
		stickerPirate.add(R.drawable.pira_1);
		stickerPirate.add(R.drawable.pira_2);
		stickerPirate.add(R.drawable.pira_3);
		stickerPirate.add(R.drawable.pira_4);
		stickerPirate.add(R.drawable.pira_5);
		stickerPirate.add(R.drawable.pira_6);
		stickerPirate.add(R.drawable.pira_7);
		stickerPirate.add(R.drawable.pira_8);
		stickerPirate.add(R.drawable.pira_9);
		stickerPirate.add(R.drawable.pira_10);
		stickerPirate.add(R.drawable.pira_11);
		stickerPirate.add(R.drawable.pira_12);
		stickerPirate.add(R.drawable.pira_13);
		stickerPirate.add(R.drawable.pira_14);
		stickerPirate.add(R.drawable.pira_15);
	}
}

/*
 * Builds, once at class load, an ordered list of Android drawable resource IDs, vamp_1 through
 * vamp_16.
 */
package com.solberix.sticker.mapping;

import com.christlobby.chat.R;

import java.util.ArrayList;

public class StickerDrawableArrayListVampire {
	/**
	 * Public, static and not final, so one mutable list is shared by every caller, and changes
	 * made anywhere are seen everywhere.
	 */
	public static ArrayList<Integer> stickerVampire = new ArrayList<Integer>();
	static {
		// Each ID is appended in numeric order, so index i holds vamp_(i+1): index 0 is vamp_1 and
		// index 15 is vamp_16, giving valid indexes 0 to 15.
		stickerVampire.add(R.drawable.vamp_1);
		stickerVampire.add(R.drawable.vamp_2);
		stickerVampire.add(R.drawable.vamp_3);
		stickerVampire.add(R.drawable.vamp_4);
		stickerVampire.add(R.drawable.vamp_5);
		stickerVampire.add(R.drawable.vamp_6);
		stickerVampire.add(R.drawable.vamp_7);
		stickerVampire.add(R.drawable.vamp_8);
		stickerVampire.add(R.drawable.vamp_9);
		stickerVampire.add(R.drawable.vamp_10);
		stickerVampire.add(R.drawable.vamp_11);
		stickerVampire.add(R.drawable.vamp_12);
		stickerVampire.add(R.drawable.vamp_13);
		stickerVampire.add(R.drawable.vamp_14);
		stickerVampire.add(R.drawable.vamp_15);
		stickerVampire.add(R.drawable.vamp_16);
	}
}

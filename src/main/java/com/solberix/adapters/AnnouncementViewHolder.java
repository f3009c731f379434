/*
 * Holds the two text views of one announcement row, kept in the row's tag.
 */
package com.solberix.adapters;

import android.widget.TextView;

/**
 * Row views for one announcement: its text and the toggle that expands a long one.
 */
class AnnouncementViewHolder {
	public TextView messageView;
	public TextView toggleView;
}

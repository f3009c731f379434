/*
 * Holds the avatar, name, status text, status icon and unread count views of one buddy row.
 */
package com.solberix.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import com.solberix.custom.RoundedImageView;

/**
 * Row views for one buddy list entry.
 */
class BuddyViewHolder {
	public RoundedImageView avatarView;
	public TextView nameView;
	public TextView statusView;
	public ImageView statusIconView;
	public TextView unreadCountView;
}

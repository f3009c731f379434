/*
 * Holds the name, avatar and selection checkbox views for one row of UnbanChatroomUserAdapter,
 * together with a reference to that adapter.
 */
package com.solberix.adapters;

import android.widget.CheckBox;
import android.widget.TextView;

import com.solberix.custom.RoundedImageView;

class UnbanUserViewHolder {
  final UnbanChatroomUserAdapter adapter;

  UnbanUserViewHolder(UnbanChatroomUserAdapter adapter) {
    this.adapter = adapter;
  }

  TextView nameView;
  RoundedImageView avatarView;
  CheckBox selectBox;
}

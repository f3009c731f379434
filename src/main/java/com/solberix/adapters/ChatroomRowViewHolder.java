/*
 * Holds the avatar, title, subtitle, time, icon, status and count views of one chatroom list row.
 */
package com.solberix.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class ChatroomRowViewHolder {
  public ImageView avatarView;
  public TextView titleView;
  public TextView subtitleView;
  public TextView timeView;
  public ImageView iconView;
  public ImageView statusView;
  public TextView countView;
}

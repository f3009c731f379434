/*
 * Caches the avatar, name, status, icon and checkbox views of one checkable user row.
 */
package com.solberix.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberix.custom.RoundedImageView;

class UserCheckViewHolder2 {

    public RoundedImageView avatarView;
    public TextView nameView;
    public TextView statusView;
    public ImageView iconView;
    public CheckBox checkBox;
}

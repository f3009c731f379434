package com.solberix.adapters;

import android.widget.TextView;

import com.solberix.custom.RoundedImageView;

/**
 * The view holder for each of the item for the chatroom users list
 */
class MemberViewHolder {

    /**
     * Reference to the owning adapter. The holder itself only caches the row's views.
     */
    final ChatroomUsersListAdapter adapter;

    MemberViewHolder(ChatroomUsersListAdapter adapter) {
        this.adapter = adapter;
    }

    RoundedImageView avatarView;
    TextView nameView;

}

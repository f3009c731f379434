/*
 * Lists the users banned from a chatroom and keeps the ids of the checked ones in one set owned by
 * the adapter. A UserSelectListener fills the set as boxes change, and getSelectedUsers gives it
 * to the caller. Because the set outlives the rows, checks survive view recycling.
 */
package com.solberix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.custom.RoundedImageView;
import com.solberix.factories.LocalStorageFactory;
import com.solberix.pojos.ChatroomMembers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The users banned from a chatroom, each with a check box; the checked ones are to be unbanned.
 */
public class UnbanChatroomUserAdapter extends ArrayAdapter<ChatroomMembers> {

	/**
	 * Insertion order is kept and an id can appear only once, however often its box is toggled.
	 */
	final Set<Long> selectedUsers = new LinkedHashSet<Long>();

	public UnbanChatroomUserAdapter(Context context, ArrayList<ChatroomMembers> users) {
		super(context, 0, users);
	}

	/**
	 * This is the live set, so later checks still change what the caller holds.
	 */
	public Set<Long> getSelectedUsers() {
		return selectedUsers;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UnbanUserViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_list_item_unban_user, parent, false);
			holder = new UnbanUserViewHolder(this);
			holder.nameView = (TextView) convertView.findViewById(R.id.textViewUnbanUserName);
			holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.imageViewUnbanUserAvatar);
			holder.selectBox = (CheckBox) convertView.findViewById(R.id.checkBoxUnbanUser);
			convertView.setTag(holder);
		} else {
			holder = (UnbanUserViewHolder) convertView.getTag();
		}
		ChatroomMembers item = getItem(position);
		holder.nameView.setText(item.getName());
		// The avatar is loaded at 42 by 42 pixels, with the default avatar shown until it arrives.
		LocalStorageFactory.getPicassoInstance().load(item.getAvatarUrl()).placeholder(R.drawable.default_avatar).resize(42, 42).into(holder.avatarView);
		// The old listener is detached before setChecked; otherwise, on a recycled row, it would
		// add or remove the previous user's id.
		holder.selectBox.setOnCheckedChangeListener(null);
		// The box state comes from the set, not from the recycled view.
		holder.selectBox.setChecked(selectedUsers.contains(item.getId()));
		holder.selectBox.setOnCheckedChangeListener(new UserSelectListener(selectedUsers, item.getId()));
		return convertView;
	}
}

/*
 * Shows chatroom members as rows with a name and a round avatar, using a LayoutInflater obtained
 * once in the constructor. Resource id 0 goes to the superclass because getView inflates its own
 * layout. Rows are recycled through a MemberViewHolder kept in the view tag.
 */
package com.solberix.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.custom.RoundedImageView;
import com.solberix.factories.LocalStorageFactory;
import com.solberix.pojos.ChatroomMembers;

import java.util.ArrayList;

public class ChatroomUsersListAdapter extends ArrayAdapter<ChatroomMembers> {

	LayoutInflater inflater;

	public ChatroomUsersListAdapter(Context context, ArrayList<ChatroomMembers> users) {
		super(context, 0, users);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MemberViewHolder holder;
		if (convertView == null) {
			// With a null parent, the layout_ attributes on the row's root are not applied against
			// the list.
			convertView = inflater.inflate(R.layout.custom_list_item_chatroom_members, null);
			holder = new MemberViewHolder(this);
			holder.nameView = (TextView) convertView.findViewById(R.id.textViewChatroomMemberName);
			holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.imageViewShowUserAvatar);

			convertView.setTag(holder);
		} else {
			holder = (MemberViewHolder) convertView.getTag();
		}

		ChatroomMembers item = getItem(position);
		holder.nameView.setText(Html.fromHtml(item.getName()));
		// The avatar uses the default image as a placeholder and is scaled to 42 by 42.
		LocalStorageFactory.getPicassoInstance().load(item.getAvatarUrl()).placeholder(R.drawable.default_avatar).resize(42, 42).into(holder.avatarView);

		return convertView;
	}
}

/*
 * Binds Chatroom records into list rows showing the room name, online user count, unread badge, a
 * marker icon and delete and rename icons. As in the buddy list, one accent color is chosen at
 * construction and rows are recycled through a ChatroomRowViewHolder kept in the view tag. Each
 * bind attaches new delete and rename listeners that carry this adapter and the row's chatroom.
 */
package com.solberix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.jsonphp.Css;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.MobileTheme;
import com.solberix.models.Chatroom;

import java.util.List;

public class ChatroomListAdapter extends ArrayAdapter<Chatroom> {

	MobileTheme mobileTheme = JsonPhp.getInstance().getMobileTheme();
	Css css = JsonPhp.getInstance().getCss();
	int accentColor;

	public ChatroomListAdapter(Context context, List<Chatroom> chatroomList) {
		super(context, R.layout.custom_list_item_chatrooms, chatroomList);
		// The fallback order is action bar color, then CSS tab title background, then #002832.
		if (mobileTheme != null && mobileTheme.getActionbarColor() != null)
			accentColor = Color.parseColor(mobileTheme.getActionbarColor());
		else if (css != null)
			accentColor = Color.parseColor(css.getTabTitleBackground());
		else
			accentColor = Color.parseColor("#002832");

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ChatroomRowViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_list_item_chatrooms, parent, false);

			holder = new ChatroomRowViewHolder();
			// Holder field names differ from the views they hold: subtitleView is the unread
			// badge, timeView the online count, countView its label, avatarView the delete icon
			// and statusView the rename icon.
			holder.titleView = (TextView) convertView.findViewById(R.id.textviewChatroomName);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.textviewChatroomUnreadCount);
			holder.timeView = (TextView) convertView.findViewById(R.id.textViewChatroomUsersOnline);
			holder.iconView = (ImageView) convertView.findViewById(R.id.imageViewChatoomProtected);
			holder.countView = (TextView) convertView.findViewById(R.id.textviewUsersOnlineMessage);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.imageViewDeleteChatroom);
			holder.statusView = (ImageView) convertView.findViewById(R.id.imageViewRenameChatroom);
			convertView.setTag(holder);
		} else {
			holder = (ChatroomRowViewHolder) convertView.getTag();
		}

		Chatroom item = getItem(position);

		int unreadCount = item.unreadCount;

		// INVISIBLE, unlike GONE, keeps the badge's space, so the row layout does not shift
		// between rooms with and without unread messages.
		if (unreadCount == 0)
			holder.subtitleView.setVisibility(View.INVISIBLE);
		else {
			GradientDrawable gd = (GradientDrawable) holder.subtitleView.getBackground();
			gd.setColor(accentColor);
			holder.subtitleView.setVisibility(View.VISIBLE);
			holder.subtitleView.setText(String.valueOf(unreadCount));
		}

		// Only rooms of type 1 show the icon from the imageViewChatoomProtected view.
		if (item.type == 1)
			holder.iconView.setVisibility(View.VISIBLE);
		else
			holder.iconView.setVisibility(View.GONE);

		// The delete and rename icons appear together, only when createdBy is 1.
		if (item.createdBy == 1) {
			holder.avatarView.setVisibility(View.VISIBLE);
			holder.statusView.setVisibility(View.VISIBLE);
		} else {
			holder.avatarView.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.GONE);
		}

		holder.titleView.setText(Html.fromHtml(item.name));
		holder.timeView.setText(String.valueOf(item.onlineCount));
		// The label comes from the shared language data, followed by ": ".
		holder.countView.setText(JsonPhp.getInstance().getLang().getMobile().get35() + ": ");

		// Listeners are replaced on every bind so that a recycled row never acts on the chatroom
		// it showed before.
		holder.avatarView.setOnClickListener(new ChatroomDeleteListener(this, item));
		holder.statusView.setOnClickListener(new ChatroomRenameListener(this, item));

		return convertView;
	}
}

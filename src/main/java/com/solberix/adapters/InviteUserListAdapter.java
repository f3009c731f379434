/*
 * Adapter over buddies whose check boxes write into invitedUsers, a set of buddy ids kept apart
 * from the shown list, so a change to the list leaves the choice intact. getView rebinds each
 * recycled box to its current buddy. The count and the id list read the set for the invitation,
 * and clearInviteList empties it and redraws.
 */
package com.solberix.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.custom.RoundedImageView;
import com.solberix.factories.LocalStorageFactory;
import com.solberix.models.Buddy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The buddies who may be invited to a chatroom, each with a check box; the checked ones stay
 * chosen while the search changes the list.
 */
public class InviteUserListAdapter extends ArrayAdapter<Buddy> {

	/**
	 * A LinkedHashSet holds a buddy checked twice only once and keeps the order in which buddies
	 * were chosen.
	 */
	final Set<Long> invitedUsers = new LinkedHashSet<Long>();

	public InviteUserListAdapter(Context context, List<Buddy> buddies) {
		super(context, 0, buddies);
	}

	public int getInvitedUsersCount() {
		return invitedUsers.size();
	}

	/** The ids of the chosen users, as the invitation sends them. */
	public List<String> getInviteUsersList() {
		// Ids come back as text in the order chosen: choosing 12 and then 7 gives ["12", "7"].
		List<String> ids = new ArrayList<String>();
		for (Long id : invitedUsers) {
			ids.add(String.valueOf(id));
		}
		return ids;
	}

	public void clearInviteList() {
		invitedUsers.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserCheckViewHolder2 holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_list_item_invite_user, parent, false);
			holder = new UserCheckViewHolder2();
			holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.imageViewInviteUserAvatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.textViewInviteUserName);
			holder.statusView = (TextView) convertView.findViewById(R.id.textViewInviteUserStatus);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxInviteUser);
			convertView.setTag(holder);
		} else {
			holder = (UserCheckViewHolder2) convertView.getTag();
		}
		Buddy item = getItem(position);
		holder.nameView.setText(Html.fromHtml(item.name));
		holder.statusView.setText(Html.fromHtml(item.statusMessage));
		LocalStorageFactory.getPicassoInstance().load(item.avatarURL).placeholder(R.drawable.default_avatar).resize(42, 42).into(holder.avatarView);
		// The old listener is removed before setChecked; otherwise setting the box for this buddy
		// would fire the listener of the buddy the recycled row showed before and change that
		// buddy's choice.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(invitedUsers.contains(item.buddyId));
		holder.checkBox.setOnCheckedChangeListener(new UserSelectListener(invitedUsers, item.buddyId));
		return convertView;
	}
}

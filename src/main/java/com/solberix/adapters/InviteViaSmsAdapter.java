/*
 * Lists phone contacts for SMS invitations, one row per ContactPojo showing its name and phone
 * number. getView inflates its own row layout, which is why the constructor passes resource 0, and
 * caches the two text views in an InviteViewHolder on the row's tag.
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
import com.solberix.pojos.ContactPojo;

import java.util.List;

public class InviteViaSmsAdapter extends ArrayAdapter<ContactPojo> {

	public InviteViaSmsAdapter(Context context, List<ContactPojo> contacts) {
		super(context, 0, contacts);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InviteViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_list_item_sms_invite, parent, false);
			holder = new InviteViewHolder();

			holder.nameView = (TextView) convertView.findViewById(R.id.textViewUserToInvite);
			holder.statusView = (TextView) convertView.findViewById(R.id.textViewUserStatusToInvite);
			convertView.setTag(holder);
		} else {
			holder = (InviteViewHolder) convertView.getTag();
		}

		ContactPojo item = getItem(position);
		holder.nameView.setText(Html.fromHtml(item.name));
		// The name is rendered as HTML, but the phone number is set as plain text.
		holder.statusView.setText(item.phone);

		return convertView;
	}
}

package com.solberix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.models.Buddy;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Buddies with a check box each; the checked ones are invited to watch a broadcast.
 */
public class AVBroadcastInviteAdapter extends ArrayAdapter<Buddy> implements CompoundButton.OnCheckedChangeListener {

    private final Set<String> invited = new LinkedHashSet<>();

    public AVBroadcastInviteAdapter(Context context, List<Buddy> buddies) {
        super(context, R.layout.custom_list_item_broadcast_invite, buddies);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserCheckViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_list_item_broadcast_invite, parent, false);
            holder = new UserCheckViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxInviteUser);
            holder.nameView = (TextView) convertView.findViewById(R.id.textViewInviteUserName);
            convertView.setTag(holder);
        } else {
            holder = (UserCheckViewHolder) convertView.getTag();
        }
        Buddy buddy = getItem(position);
        holder.nameView.setText(buddy.name);
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(invited.contains(String.valueOf(buddy.buddyId)));
        holder.checkBox.setTag(String.valueOf(buddy.buddyId));
        holder.checkBox.setOnCheckedChangeListener(this);
        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
        if (checked) {
            invited.add((String) checkBox.getTag());
        } else {
            invited.remove(checkBox.getTag());
        }
    }

    public int getInvitedUsersCount() {
        return invited.size();
    }

    public Set<String> getInviteUsersList() {
        return invited;
    }

    public void clearInviteList() {
        invited.clear();
    }
}

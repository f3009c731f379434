/*
 * Shows a checkable list of users to unblock, pairing each name with the id at the same position.
 * Ticked ids are kept in a private list that callers read back with getCheckedUsersList.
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

import java.util.ArrayList;

public class UnblockUserListAdapter extends ArrayAdapter<String> {

    private ArrayList<String> userIds;
    private ArrayList<String> checkedUsers;

    public UnblockUserListAdapter(Context c, ArrayList<String> userNames, ArrayList<String> userIds, ArrayList<String> checkedUsers) {

        super(c, 0, userNames);
        this.userIds = userIds;
        // Copying into a new list keeps toggles from changing the caller's list. A null argument
        // simply starts with nothing checked.
        this.checkedUsers = new ArrayList<>();
        if (checkedUsers != null) {
            for (String userId : checkedUsers) {
                this.checkedUsers.add(userId);
            }
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        UserCheckViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_list_item_blocked_users, parent, false);
            holder = new UserCheckViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.textViewUnblockUserName);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxUnblockUser);

            convertView.setTag(holder);

        } else {
            holder = (UserCheckViewHolder) convertView.getTag();
        }

        holder.nameView.setText(Html.fromHtml(getItem(position)));

        // userIds must be at least as long as the names list, since the same position indexes
        // both.
        String userId = userIds.get(position);
        holder.checkBox.setChecked(checkedUsers.contains(userId));
        holder.checkBox.setTag(userId);

        return convertView;

    }

    public ArrayList<String> getCheckedUsersList() {
        // Returns the live list, not a copy, so later toggles show up in what the caller holds.
        return checkedUsers;
    }

    public void toggleUnblock(String userId) {
        // Each call flips one id: a present id is removed and any other is appended, so two calls
        // restore membership.
        if (checkedUsers.contains(userId)) {
            checkedUsers.remove(userId);
        } else {
            checkedUsers.add(userId);
        }
    }
}

/*
 * Toggles the checkbox of a tapped row and tells the adapter to flip that user's unblock state,
 * using the checkbox tag as the user key. The visible checkbox and the adapter's checked list stay
 * in step only through this single toggle.
 */
package com.solberix.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

class UserItemClickListener implements AdapterView.OnItemClickListener {
    final UnblockuserActivity activity;

    UserItemClickListener(UnblockuserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckBox userCheckBox = (CheckBox) view.findViewById(com.christlobby.chat.R.id.checkBoxUnblockUser);
        boolean isChecked = userCheckBox.isChecked();
        userCheckBox.setChecked(!isChecked);
        activity.adapter.toggleUnblock(userCheckBox.getTag().toString());
    }
}

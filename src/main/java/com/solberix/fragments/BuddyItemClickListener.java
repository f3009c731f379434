/*
 * Turns a tap on a buddy row into the one-to-one chat screen, passing that buddy's id.
 */
package com.solberix.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.solberix.activities.SingleChatActivity;

/**
 * Opens the chat with the tapped buddy.
 */
class BuddyItemClickListener implements AdapterView.OnItemClickListener {

	final OneOnOneFragment fragment;

	BuddyItemClickListener(OneOnOneFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(fragment.getActivity(), SingleChatActivity.class);
		// The position indexes the adapter's current rows, so it names the buddy shown at the time
		// of the tap, even after a search has narrowed the list.
		intent.putExtra("BUDDY_ID", fragment.adapter.getItem(position).buddyId);
		fragment.startActivity(intent);
	}
}

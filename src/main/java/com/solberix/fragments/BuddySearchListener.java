/*
 * Reloads the buddy tab on every change of the search box's text.
 */
package com.solberix.fragments;

import android.widget.SearchView;

/**
 * Narrows the buddy list to the names that hold the search text, as it is typed.
 */
class BuddySearchListener implements SearchView.OnQueryTextListener {

	final OneOnOneFragment fragment;

	BuddySearchListener(OneOnOneFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves a submit to the SearchView's own handling; the list already
		// follows every change.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Once set, showBuddies filters by the query text instead of ignoring it.
		fragment.searchActive = true;
		fragment.showBuddies();
		return true;
	}
}

/*
 * Lists the announcements kept in storage. Creating the view makes an empty adapter, attaches it
 * to the list and fills it; any later reload replaces the rows with whatever storage holds at that
 * moment.
 */
package com.solberix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.christlobby.chat.R;
import com.solberix.adapters.AnnouncementListAdapter;
import com.solberix.models.Announcement;

import java.util.ArrayList;

/**
 * The announcement tab: the stored announcements, newest first.
 */
public class AnnouncementFragment extends Fragment {

	/**
	 * Stays null until onCreateView runs, which is why showAnnouncements tests it first.
	 */
	AnnouncementListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_announcements, container, false);
		adapter = new AnnouncementListAdapter(getActivity(), new ArrayList<Announcement>());
		((ListView) view.findViewById(R.id.listViewAnnouncements)).setAdapter(adapter);
		showAnnouncements();
		return view;
	}

	/** Reloads the list; before the tab has its view, that view loads it when made. */
	public void showAnnouncements() {
		if (adapter != null) {
			// Clearing first makes a reload replace the rows, so the same announcements are not
			// appended twice.
			adapter.clear();
			adapter.addAll(Announcement.getAllAnnouncements());
		}
	}
}

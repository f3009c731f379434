package com.solberix.fragments;

import android.support.v4.app.Fragment;

/**
 * The announcement tab of the main screen.
 */
public class AnnouncementFragment extends Fragment {

	public void showAnnouncements() {
	}
}

/*
 * Keeps the buddy tab in step with storage and the search box. Every reload asks
 * Buddy.searchBuddies for the current query, or for an empty query while no search is active, and
 * replaces the adapter's rows. The search, click and broadcast listeners all hold this fragment
 * and call showBuddies or read adapter, which is why those fields are package-visible. onResume
 * also catches broadcasts missed while the tab was paused and redraws the wallpaper.
 */
package com.solberix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.christlobby.chat.R;
import com.solberix.adapters.BuddyListAdapter;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.Lang;
import com.solberix.models.Buddy;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.SessionData;

import java.util.ArrayList;

/**
 * The buddy list tab: the stored buddies, narrowed by the search text while a search is active;
 * a tapped buddy opens the chat with that buddy. Reloads on the heartbeat's buddy broadcasts. The
 * wallpaper chosen in the settings shows behind the chats.
 */
public class OneOnOneFragment extends Fragment {

	SearchView searchView;
	/**
	 * False until the query text first changes; while it is false, the query is ignored.
	 */
	boolean searchActive;
	BuddyListAdapter adapter;
	private BuddyListReceiver receiver;
	/** The site's mobile texts, null when its config has none. */
	Lang.Section language;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_one_on_one, container, false);
		searchView = (SearchView) view.findViewById(R.id.searchViewBuddies);
		searchView.setOnQueryTextListener(new BuddySearchListener(this));
		searchView.setOnQueryTextFocusChangeListener(new SearchFocusChangeListener(this));
		adapter = new BuddyListAdapter(getActivity(), new ArrayList<Buddy>());
		ListView listView = (ListView) view.findViewById(R.id.listViewBuddies);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new BuddyItemClickListener(this));
		receiver = new BuddyListReceiver(this);
		Lang lang = JsonPhp.getInstance().getLang();
		// getLang may return null, in which case language is null too, so anything that reads
		// language must check for that.
		language = lang == null ? null : lang.getMobile();
		view.findViewById(R.id.buttonPlayGame).setOnClickListener(new OneOnOneConnectClickListener(this));
		showBuddies();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		CommonUtils.registerReceiver(getActivity(), receiver, "ONE_ON_ONE_HEARTBEAT_UPDATAION");
		if (SessionData.getInstance().isBuddyListBroadcastMissed()) {
			SessionData.getInstance().setBuddyListBroadcastMissed(false);
			showBuddies();
		}
		// Applied on every resume, so a wallpaper chosen on the wallpaper screen shows on return.
		CommonUtils.showWallpaper(getView());
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(receiver);
	}

	void showBuddies() {
		adapter.clear();
		adapter.addAll(Buddy.searchBuddies(searchActive ? searchView.getQuery().toString() : ""));
	}
}

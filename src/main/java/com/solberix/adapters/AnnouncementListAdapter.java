/*
 * Adapter whose state is its three id lists. getView shows each row collapsed to five lines or
 * expanded, shows the toggle only for ids known to be long, and posts an AnnouncementLinesChecker
 * for ids not yet measured. The toggle listener and the checker both get this adapter and the
 * row's holder, so they work on the lists and views shared here.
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
import com.solberix.models.Announcement;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists announcements. One longer than five lines shows its first five with a toggle that expands
 * it; the ids remember which were measured, which are long and which are expanded.
 */
public class AnnouncementListAdapter extends ArrayAdapter<Announcement> {

	final List<Long> measuredIds = new ArrayList<Long>();
	final List<Long> expandableIds = new ArrayList<Long>();
	final List<Long> expandedIds = new ArrayList<Long>();
	/** The toggle's text while the announcement is collapsed, and while it is expanded. */
	final String collapseText;
	final String expandText;

	public AnnouncementListAdapter(Context context, List<Announcement> list) {
		super(context, R.layout.custom_list_item_announcement, list);
		collapseText = context.getString(R.string.announcement_more);
		expandText = context.getString(R.string.announcement_less);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AnnouncementViewHolder holder;
		// A new row is inflated with its holder and toggle listener once; a recycled row reuses
		// the holder kept in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_list_item_announcement, parent, false);

			holder = new AnnouncementViewHolder();
			holder.messageView = (TextView) convertView.findViewById(R.id.textViewAnnouncement);
			holder.toggleView = (TextView) convertView.findViewById(R.id.textViewAnnouncementToggle);
			holder.toggleView.setOnClickListener(new AnnouncementToggleListener(this, holder));
			convertView.setTag(holder);
		} else {
			holder = (AnnouncementViewHolder) convertView.getTag();
		}

		Announcement item = getItem(position);
		Long id = item.announcementId;
		holder.messageView.setText(Html.fromHtml(item.message));
		// Tagging the text view with the id lets later code on this view tell which announcement
		// it holds now, since the view may be reused for another.
		holder.messageView.setTag(id);
		boolean expanded = expandedIds.contains(id);
		// Integer.MAX_VALUE lifts the line limit for an expanded one; otherwise five lines show.
		holder.messageView.setMaxLines(expanded ? Integer.MAX_VALUE : 5);
		if (expandableIds.contains(id)) {
			holder.toggleView.setText(expanded ? expandText : collapseText);
			holder.toggleView.setVisibility(View.VISIBLE);
		} else {
			holder.toggleView.setVisibility(View.GONE);
		}
		// The line count is known only once the text is laid out.
		if (!measuredIds.contains(id)) {
			holder.messageView.post(new AnnouncementLinesChecker(this, holder));
		}
		return convertView;
	}
}

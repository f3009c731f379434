/*
 * Switches one announcement between a five-line cap and unlimited lines, keeping the adapter's
 * expandedIds list in step with what is shown.
 */
package com.solberix.adapters;

import android.view.View;

class AnnouncementToggleListener implements View.OnClickListener {

    final AnnouncementListAdapter adapter;
    final AnnouncementViewHolder holder;

    AnnouncementToggleListener(AnnouncementListAdapter adapter, AnnouncementViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        Long id = (Long) holder.messageView.getTag();
        // Membership in expandedIds decides the direction. A listed id is capped back to 5 lines
        // and removed; any other id is uncapped and added.
        if (adapter.expandedIds.contains(id)) {
            holder.messageView.setMaxLines(5);
            holder.toggleView.setText(adapter.collapseText);
            // Removes by index, so only the first matching entry is dropped.
            adapter.expandedIds.remove(adapter.expandedIds.indexOf(id));
        } else {
            holder.messageView.setMaxLines(Integer.MAX_VALUE);
            holder.toggleView.setText(adapter.expandText);
            adapter.expandedIds.add(id);
        }

    }

}

/*
 * Measures an announcement's rendered text and, when it runs past five lines, shows the toggle and
 * marks the announcement expandable in the adapter's id sets.
 */
package com.solberix.adapters;

import android.view.View;

class AnnouncementLinesChecker implements Runnable {

    final AnnouncementListAdapter adapter;
    final AnnouncementViewHolder holder;

    AnnouncementLinesChecker(AnnouncementListAdapter adapter, AnnouncementViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void run() {

        Long id = (Long) holder.messageView.getTag();

        // Every measured id is recorded, even short ones. Only a count above five, such as six
        // lines, reveals the toggle and adds the id to expandableIds.
        adapter.measuredIds.add(id);
        if (holder.messageView.getLineCount() > 5) {
            holder.toggleView.setText(adapter.collapseText);
            holder.toggleView.setVisibility(View.VISIBLE);
            adapter.expandableIds.add(id);
        }
    }

}

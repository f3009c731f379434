/*
 * Collapses the fragment's search view when it loses focus with an empty query, and clears the
 * fragment's searchActive flag at the same time.
 */
package com.solberix.fragments;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;

class SearchFocusChangeListener implements View.OnFocusChangeListener {

    final OneOnOneFragment fragment;

    SearchFocusChangeListener(final OneOnOneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    @SuppressLint("NewApi")
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // A non-empty query keeps the view open, so typed text is not lost.
            if (TextUtils.isEmpty(fragment.searchView.getQuery())) {
                fragment.searchView.setIconified(true);
                fragment.searchActive = false;
            }
        }
        else {
            // When focus returns to an already expanded view, it is set expanded again.
            if (!fragment.searchView.isIconified()) {
                fragment.searchView.setIconified(false);
            }
        }
    }
}

/*
 * Fills a horizontal strip with one tab per page of the ViewPager and draws a coloured bar under
 * the current tab. Each page title is expected in the form "count#title". setViewPager builds the
 * tabs and registers a TabScrollListener. That listener calls scrollToTab with the page and the
 * fraction scrolled, and onDraw places the bar between the two tabs from those values. Nothing is
 * drawn until a colorizer is set.
 */
package com.solberix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.christlobby.chat.R;

/**
 * The tab strip of a ViewPager: a tab for each page with its title and a badge with the count that
 * the page title carries as "count#title", and an indicator under the selected tab that follows
 * the pages as they slide.
 */
public class SlidingTabLayout extends LinearLayout {

	/** Gives the indicator colour of each tab. */
	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	/**
	 * One Paint is reused for every draw; only its colour changes.
	 */
	private final Paint indicatorPaint = new Paint();
	/**
	 * The bar is 3 dp tall in pixels, so on a screen with density 2 it is 6 px.
	 */
	private final int indicatorHeight;
	private TabColorizer tabColorizer;
	/**
	 * The page being shown and how far, from 0 to 1, the pager has scrolled toward the next page.
	 */
	private int position;
	private float positionOffset;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// A LinearLayout skips onDraw unless this flag is cleared, and without onDraw the bar
		// would never appear.
		setWillNotDraw(false);
		indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		this.tabColorizer = tabColorizer;
		invalidate();
	}

	/** Makes a tab for each page of the pager, and follows its scrolling. */
	public void setViewPager(ViewPager viewPager) {
		// Old tabs are removed, so calling this again rebuilds the strip rather than adding to it.
		removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A title of "3#Chats" gives the tab the title "Chats" and a badge of 3.
			String[] title = adapter.getPageTitle(i).toString().split("#", 2);
			View tab = LayoutInflater.from(getContext()).inflate(R.layout.sliding_tab, this, false);
			((TextView) tab.findViewById(R.id.textViewTabTitle)).setText(title[1]);
			tab.setOnClickListener(new TabClickListener(viewPager, i));
			addView(tab);
			// The badge is set after addView because setBadgeCount finds the tab by its child
			// index.
			setBadgeCount(i, Integer.parseInt(title[0]));
		}
		viewPager.addOnPageChangeListener(new TabScrollListener(this));
		// Puts the bar under the pager's current page before any scrolling happens.
		scrollToTab(viewPager.getCurrentItem(), 0);
	}

	/** Shows the count on the tab's badge; zero hides the badge. */
	public void setBadgeCount(int position, int count) {
		// position is the tab's child index, which matches its page index.
		TextView badge = (TextView) getChildAt(position).findViewById(R.id.textViewTabBadge);
		badge.setText(String.valueOf(count));
		badge.setVisibility(count == 0 ? GONE : VISIBLE);
	}

	void scrollToTab(int position, float positionOffset) {
		this.position = position;
		this.positionOffset = positionOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		View tab = getChildAt(position);
		// Draws nothing until a colorizer is set or while no tab exists at the position.
		if (tab == null || tabColorizer == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = getChildAt(position + 1);
		// Between two pages the indicator lies part way between their tabs.
		if (next != null) {
			// For example, with the tab's left edge at 0, the next tab's left edge at 100 and an
			// offset of 0.25, the bar starts at 25.
			left += positionOffset * (next.getLeft() - left);
			right += positionOffset * (next.getRight() - right);
		}
		// The colour comes from the left page of the pair even while sliding toward the next one.
		indicatorPaint.setColor(tabColorizer.getIndicatorColor(position));
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
	}
}

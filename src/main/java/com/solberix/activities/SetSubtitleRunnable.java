/*
 * Runnable carrying one subtitle string that, when run, passes it to the chat activity's
 * setActioBarSubtitle.
 */
package com.solberix.activities;

class SetSubtitleRunnable implements Runnable {

	private final SingleChatActivity activity;
	private final String subtitle;

	SetSubtitleRunnable(SingleChatActivity activity, String subtitle) {
		this.activity = activity;
		this.subtitle = subtitle;
	}

	@Override
	public void run() {
		activity.setActioBarSubtitle(subtitle);
	}
}

/*
 * Mirrors page-load progress from the login WebView onto the activity's progress bar, showing the
 * bar while loading and hiding it when loading completes.
 */
package com.solberix.activities;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class LoginProgressChromeClient extends WebChromeClient
{
	final CoDLoginActivity activity;

	LoginProgressChromeClient (final CoDLoginActivity codLoginActivity) {
		activity = codLoginActivity;
	}

	@Override
	public void onProgressChanged (WebView view, int progress) {
		super.onProgressChanged(view, progress);
		// Re-shows the bar when a new load begins after a previous one hid it, for example
		// progress 10 arriving after an earlier 100.
		if (progress < 100 && activity.progressBar.getVisibility() == View.GONE) {
			activity.progressBar.setVisibility(View.VISIBLE);
		}
		activity.progressBar.setProgress(progress);
		if (progress == 100) {
			activity.progressBar.setVisibility(View.GONE);
		}
	}
}

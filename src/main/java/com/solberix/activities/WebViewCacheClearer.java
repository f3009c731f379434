/*
 * Clears the owning activity's WebView state: it removes all cookies, then the page history, the
 * cache and the find-in-page matches. It does nothing when the WebView is null.
 */
package com.solberix.activities;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

class WebViewCacheClearer implements Runnable
{
	final WebViewClearTrigger owner;

	WebViewCacheClearer (WebViewClearTrigger trigger) {
		owner = trigger;
	}

	@SuppressWarnings("deprecation")
	public void run () {
		if (owner.activity.webView != null) {
			// CookieSyncManager must be created before CookieManager is used on older platforms.
			CookieSyncManager.createInstance(owner.activity.getApplicationContext());
			CookieManager cookieManager = CookieManager.getInstance();

			// removeAllCookies exists from API 21 on; older devices use the deprecated
			// removeAllCookie, hence the warning suppression.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.removeAllCookies(null);
			} else {
				cookieManager.removeAllCookie();
			}

			owner.activity.webView.clearHistory();
			// Passing true also deletes cached files on disk, not only those in memory.
			owner.activity.webView.clearCache(true);
			owner.activity.webView.clearMatches();
		}
	}
}

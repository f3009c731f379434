/*
 * Callback for requests whose result is ignored: success and failure both do nothing.
 */
package com.solberix.plugins;

import com.solberix.interfaces.VolleyAjaxCallbacks;

public final class NoOpAjaxCallback implements VolleyAjaxCallbacks {

	@Override
	public void successCallback(String ajaxResponse) {
		
	}

	@Override
	public void failCallback(String failMessage, boolean dismissDialogs) {

	}

}

/*
 * Parse save callback that ignores the outcome, including any error.
 */
package com.solberix.plugins;

import com.parse.ParseException;
import com.parse.SaveCallback;

final class NoOpParseSaveCallback implements SaveCallback {
	@Override
	public void done(ParseException e) {
	}
}

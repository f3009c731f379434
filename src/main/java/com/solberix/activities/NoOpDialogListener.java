/*
 * Dialog button listener whose click does nothing, for buttons that need no action of their own.
 */
package com.solberix.activities;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}

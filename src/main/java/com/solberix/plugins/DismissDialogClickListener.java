/*
 * View click listener that dismisses the one dialog it was built with.
 */
package com.solberix.plugins;

import android.app.AlertDialog;
import android.view.View;

final class DismissDialogClickListener implements View.OnClickListener {

	private final AlertDialog dialog;

	DismissDialogClickListener(AlertDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		
	}

}

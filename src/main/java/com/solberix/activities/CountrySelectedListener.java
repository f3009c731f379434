/*
 * Returns the picked country to the screen that launched SelectCountryActivity. The name and code
 * go into the result intent under SELECTED_COUNTRY_NAME and SELECTED_COUNTRY_CODE with RESULT_OK,
 * and any exception while building it yields RESULT_CANCELED; both paths finish the activity.
 */
package com.solberix.activities;

import android.app.Activity;
import android.content.Intent;

import com.solberix.countrypicker.CountryPickerListener;

class CountrySelectedListener implements CountryPickerListener {

	private final SelectCountryActivity activity;

	CountrySelectedListener(SelectCountryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSelectCountry(String countryName, String code) {
		try {
			Intent intent = new Intent();
			intent.putExtra("SELECTED_COUNTRY_CODE", code);
			intent.putExtra("SELECTED_COUNTRY_NAME", countryName);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		} catch (Exception e) {
			activity.setResult(Activity.RESULT_CANCELED, null);
			activity.finish();
			e.printStackTrace();
		}
	}
}

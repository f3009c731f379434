package com.solberix.activities;

import android.view.View;
import android.widget.AdapterView;

import com.solberix.countrypicker.CountryPickerListener;

/**
 * Tells the picker's listener which country of the list was tapped.
 */
class CountryItemClickListener implements AdapterView.OnItemClickListener {
    final SelectCountryActivity activity;
    final CountryPickerListener listener;

    CountryItemClickListener(SelectCountryActivity activity, CountryPickerListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        listener.onSelectCountry(activity.countryNames.get(position), activity.callingCodes.get(position));
    }
}

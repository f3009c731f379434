/*
 * The callback through which the country picker reports the chosen country and its calling code.
 */
package com.solberix.countrypicker;

/**
 * Told which country the user picked: its name and its calling code (such as "+44").
 */
public interface CountryPickerListener {

    void onSelectCountry(String countryName, String code);
}

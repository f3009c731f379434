package com.solberix.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.christlobby.chat.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.solberix.utils.SuperActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The country list of the phone login: each country with its calling code, by name. The one
 * picked goes back to the caller through CountrySelectedListener.
 */
public class SelectCountryActivity extends SuperActivity {
    List<String> countryNames;
    List<String> callingCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
        Map<String, String> countries = new TreeMap<String, String>();
        PhoneNumberUtil phoneNumbers = PhoneNumberUtil.getInstance();
        for (int callingCode : phoneNumbers.getSupportedCallingCodes()) {
            for (String region : phoneNumbers.getRegionCodesForCountryCode(callingCode)) {
                if (phoneNumbers.getSupportedRegions().contains(region)) {
                    countries.put(new Locale("", region).getDisplayCountry(), "+" + callingCode);
                }
            }
        }
        countryNames = new ArrayList<String>(countries.keySet());
        callingCodes = new ArrayList<String>(countries.values());
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < countryNames.size(); i++) {
            rows.add(countryNames.get(i) + " (" + callingCodes.get(i) + ")");
        }
        ListView list = (ListView) findViewById(R.id.listViewCountries);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new CountryItemClickListener(this, new CountrySelectedListener(this)));
    }
}

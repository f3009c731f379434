package com.solberix.fragments;

import android.support.v4.app.Fragment;

/**
 * The settings tab of the main screen; its content comes with the settings.
 */
public class SettingsFragment extends Fragment {
}

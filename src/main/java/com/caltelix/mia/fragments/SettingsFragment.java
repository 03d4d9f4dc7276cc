package com.caltelix.mia.fragments;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.caltelix.mia.mia.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    private boolean isReportEnabled;

    /**
     * The framework recreates the fragment with this constructor. isReportEnabled is then false,
     * so the report preference is disabled after recreation.
     */
    public SettingsFragment() {
    }

    public SettingsFragment(boolean flag) {
        isReportEnabled = flag;
    }


    /**
     * Loads settings from XML and sets "Report Problem" as enabled/disabled
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        // Enable "Report Problem" only if reporting is enabled
        Preference problemReportPref = getPreferenceScreen().findPreference(getString(R.string.pref_problem_reports));
        // If the XML has no preference with this key, there is nothing to enable or disable.
        if(problemReportPref != null) {
            problemReportPref.setEnabled(isReportEnabled);
        }
    }
}

package com.zennevan.pinnebergerleben;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The notification switches, kept in the default preferences; MainActivity reads them at start.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_notification);
    }
}

/*
 * Shows the preference screen inflated from XML and listens for preference changes while resumed.
 * Turning the expiry notification on or off sends an ordered ALARM_START or ALARM_CANCEL
 * broadcast. Changing the notification lead time refreshes its summary and sends cancel and then
 * start. The Up button returns to MainActivity.
 */
package com.ralvotia.parkbot.common.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.view.MenuItem;
import com.ralvotia.parkbot.common.R;

import org.droidparts.activity.sherlock.PreferenceActivity;

/**
 * This is the preferences screen interface.
 */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These keys must match the preferences XML, since findPreference and the change listener look
     * preferences up by these strings.
     */
    public static final String PREF_EXPIRY_NTF = "pref_expiry_ntf";
    public static final String PREF_EXPIRY_NTF_MINS = "pref_expiry_ntf_mins";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences); // Inflate from XML
        // Set once here because the change listener updates the summary only when the value
        // changes.
        updateListPreferenceSummary(findPreference(PREF_EXPIRY_NTF_MINS), R.string.pref_expiry_ntf_mins_summary);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        if (key.equals(PREF_EXPIRY_NTF)) {
            // A missing value reads as enabled.
            String intentType = sharedPreferences.getBoolean(key, true) ? "com.calgaryparking.ALARM_START" : "com.calgaryparking.ALARM_CANCEL";
            sendOrderedBroadcast(new Intent(intentType), null);
        }
        else if (key.equals(PREF_EXPIRY_NTF_MINS)) {
            updateListPreferenceSummary(pref, R.string.pref_expiry_ntf_mins_summary);
            // Cancel goes out before start, so changing the lead time restarts the alarm rather
            // than only stopping it.
            sendOrderedBroadcast(new Intent("com.calgaryparking.ALARM_CANCEL"), null);
            sendOrderedBroadcast(new Intent("com.calgaryparking.ALARM_START"), null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP brings back the existing MainActivity and removes this screen above it
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening only between onResume and onPause means changes made while the screen is
        // paused send no broadcasts.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    private void updateListPreferenceSummary(Preference preference, int stringResource) {
        // Formats the summary with the display text of the selected entry; the preference must be
        // a ListPreference or the cast fails.
        preference.setSummary(getResources().getString(stringResource, ((ListPreference) preference).getEntry()));
    }
}

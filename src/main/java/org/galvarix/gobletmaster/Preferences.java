/*
 * A settings screen built from XML that keeps three entries in step: a "presets" value of the form
 * number:interval and the separate "number" and "interval" entries. The change listener is
 * registered only while the screen is in the foreground. Picking a preset splits it into number
 * and interval. Editing either of those rebuilds the preset from both. Each change goes through
 * setSettings, which removes the listener while it updates the entries and then adds it back.
 */
package org.galvarix.gobletmaster;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {	
    private static final String TAG = "GobletPreferences";

	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	addPreferencesFromResource(R.xml.preferences);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        registerListener();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        unregisterListener();
    }
    
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	String number = null;
    	String interval = null;
    	
    	Log.d(TAG, "Preference changed: " + key);
    	if (key.equals("presets")) {
    		// A preset must contain a colon, e.g. "100:60" splits into number "100" and interval
    		// "60".
    		String preset = sharedPreferences.getString(key, "100:60");
    		String[] numberInterval = preset.split(":");
    		setSettings(sharedPreferences, numberInterval[0], numberInterval[1]);
    	} else if (key.equals("number") || key.equals("interval")) {
    		// Both entries are read fresh, so changing one rebuilds the preset, e.g. number "50"
    		// with interval "60" gives "50:60", even if no listed preset matches.
    		number = sharedPreferences.getString("number", "100");
    		interval = sharedPreferences.getString("interval", "60");
    		setSettings(sharedPreferences, number, interval);
    	}
    }
    
    private void registerListener() {
        SharedPreferences settings = getPreferenceScreen().getSharedPreferences();
        settings.registerOnSharedPreferenceChangeListener(this);    	
    }
    
    private void unregisterListener() {
        SharedPreferences settings = getPreferenceScreen().getSharedPreferences();
        settings.unregisterOnSharedPreferenceChangeListener(this);    	    	
    }
    
    @SuppressWarnings("deprecation")
	private void setSettings(SharedPreferences settings, String number, String interval) {
    	// The listener is removed while the entries change, so the updates made here do not call
    	// back into onSharedPreferenceChanged.
    	unregisterListener();
    	String val = number + ":" + interval;
		SharedPreferences.Editor editor = settings.edit();

    	editor.putString("number", number);
    	editor.putString("interval", interval);
    	editor.putString("presets", val);
    	
    	((EditTextPreference)getPreferenceScreen().findPreference("number")).setText(number);
    	((EditTextPreference)getPreferenceScreen().findPreference("interval")).setText(interval);
    	((ListPreference)getPreferenceScreen().findPreference("presets")).setValue(val);
    	
    	registerListener();    	
    }
}

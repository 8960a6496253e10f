/*
 * Settings screen that loads its entries from R.xml.preference and keeps two checkboxes in step
 * with booleans in the package-named SharedPreferences file. onCreate copies the stored auto_sound
 * and auto_clear_history values onto the checkboxes. onPreferenceClick writes each new checked
 * state back and handles the clear-cache entry by calling MainActivity.instance. The change and
 * tree-click callbacks only log.
 */
package android.translate.xuedianba;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

public class SettingPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private static String logTag = "HelloPreference";
	private SharedPreferences preferences;
	private CheckBoxPreference autoSoundPref;
	private CheckBoxPreference autoClearHistoryPref;
	private Preference clearCachePref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
		preferences = this.getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);

		// The checkbox key "apply_auto_sound" differs from the stored key "auto_sound"; both names
		// are used as they stand, so renaming either breaks the link.
		autoSoundPref = (CheckBoxPreference) findPreference("apply_auto_sound");
		autoClearHistoryPref = (CheckBoxPreference) findPreference("auto_clear_history");

		clearCachePref = findPreference("clear_vibrate");
		clearCachePref.setOnPreferenceClickListener(this);
		autoSoundPref.setOnPreferenceClickListener(this);
		autoSoundPref.setOnPreferenceChangeListener(this);

		autoClearHistoryPref.setOnPreferenceClickListener(this);
		autoClearHistoryPref.setOnPreferenceChangeListener(this);

		// Defaults apply when nothing is stored yet: sound on, history clearing off.
		boolean autoSound = preferences.getBoolean("auto_sound", true);
		boolean autoClearHistory = preferences.getBoolean("auto_clear_history", false);
		if (autoSound) {
			autoSoundPref.setChecked(true);
		} else {
			autoSoundPref.setChecked(false);
		}

		if (autoClearHistory) {
			autoClearHistoryPref.setChecked(true);
		} else {
			autoClearHistoryPref.setChecked(false);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.i(logTag, "onPreferenceChange----->" + preference.getKey());
		// Returning true accepts every new value.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Log.i(logTag, "onPreferenceClick----->" + preference.getKey());

		if (preference == clearCachePref) {
			// Calls into the static MainActivity.instance, so it must be set while this screen is
			// open.
			MainActivity.instance.clearvoicecache();
			Toast.makeText(this, "音频缓存已清除", Toast.LENGTH_LONG).show();
			;
		}
		if (preference == autoSoundPref) {
			// The click listener runs after the checkbox has already toggled, so isChecked is the
			// new state. The setChecked calls only restate that state before it is committed.
			boolean isChecked = autoSoundPref.isChecked();
			if (isChecked) {
				autoSoundPref.setChecked(true);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("auto_sound", true);
				editor.commit();
			} else {
				autoSoundPref.setChecked(false);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("auto_sound", false);
				editor.commit();
			}
		} else if (preference == autoClearHistoryPref) {
			boolean isChecked = autoClearHistoryPref.isChecked();
			if (isChecked) {
				autoClearHistoryPref.setChecked(true);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("auto_clear_history", true);
				editor.commit();
			} else {
				autoClearHistoryPref.setChecked(false);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("auto_clear_history", false);
				editor.commit();
			}
		}

		// Returning false lets the framework carry on with the click, which then reaches
		// onPreferenceTreeClick.
		return false;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		Log.i(logTag, "onPreferenceTreeClick----->" + preference.getKey());
		return false;
	}
}

/*
 * Runs a settings screen for a daydream. It loads preference entries from an XML resource, then
 * keeps some entries' enabled state and summary text in step with the stored values. onPostCreate
 * sets the starting state once. onResume and onPause register and unregister the activity as a
 * change listener, so onSharedPreferenceChanged updates the screen only while it is visible.
 * Turning on bgslideshow disables weather_theme, turning on ownslideshow disables the six
 * wallpaper entries, and tabletmode disables alarm and battery.
 */
package prinodor.weathernightdockpro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class DaydreamSettings1 extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private void addDaydreamPreferences() {
		// This must run before any findPreference lookup in onPostCreate, because every later
		// lookup assumes these entries exist.
		addPreferencesFromResource(R.xml.pref_daydream);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no change callbacks reach the activity while
		// it is paused.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The entries are added here, not in onCreate, so the initial enabled states and summaries
		// below are applied right after they exist.
		addDaydreamPreferences();

		findPreference("weather_theme").setEnabled(
				!getPreferenceScreen().getSharedPreferences().getBoolean("bgslideshow", false));

		findPreference("wallpaper1").setEnabled(
				!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow", false));
		findPreference("wallpaper2").setEnabled(
				!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow", false));
		findPreference("wallpaper3").setEnabled(
				!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow", false));
		findPreference("wallpaper4").setEnabled(
				!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow", false));
		findPreference("wallpaper5").setEnabled(
				!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow", false));
		findPreference("wallpaper6").setEnabled(
				!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow", false));

		findPreference("slideshowdir").setSummary(getPreferenceScreen().getSharedPreferences()
				.getString("slideshowdir", ""));
		// The summary shows the stored value plus a unit string, for example "10" becomes "10 "
		// followed by the minutes text.
		findPreference("slideshowtime").setSummary(getPreferenceScreen().getSharedPreferences()
				.getString("slideshowtime", "10") + " " + getString(R.string.minstring));
		Preference ani = findPreference("slideanimation");
		int toAni;
		// Maps the stored value "1" to "4" onto the index 0 to 3, then maps that index to a string
		// resource. For example, "3" gives 2, which gives aniscale. Any other value gives -1,
		// which matches no case below and leaves the summary unchanged.
		switch (getPreferenceScreen().getSharedPreferences().getString("slideanimation", "1")) {
			case "1":
				toAni = 0;
				break;
			case "2":
				toAni = 1;
				break;
			case "3":
				toAni = 2;
				break;
			case "4":
				toAni = 3;
				break;
			default:
				toAni = -1;
		}
		switch (toAni) {
			case 0:
				ani.setSummary(R.string.anialpha);
				break;
			case 1:
				ani.setSummary(R.string.anirotate);
				break;
			case 2:
				ani.setSummary(R.string.aniscale);
				break;
			case 3:
				ani.setSummary(R.string.anirandom);
				break;
		}

		// At startup this only sets the enabled state. Unlike the listener, it does not rewrite
		// the stored alarm and battery values.
		if(getPreferenceScreen().getSharedPreferences().getBoolean("tabletmode", false)==true)
		{
			findPreference("alarm").setEnabled(false);
			findPreference("battery").setEnabled(false);
		} else {
			findPreference("alarm").setEnabled(true);
			findPreference("battery").setEnabled(true);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		if(key.equals("tabletmode"))
		{
			if(sp.getBoolean("tabletmode",false)==true)
			{
				// Each commit fires this listener again, with the key battery and then alarm. No
				// branch below handles either key, so the writes do not loop.
				sp.edit().putBoolean("battery", true).commit();
				sp.edit().putBoolean("alarm", true).commit();

				findPreference("alarm").setEnabled(false);
				findPreference("battery").setEnabled(false);
			}
			else
			{
				findPreference("alarm").setEnabled(true);
				findPreference("battery").setEnabled(true);

			}

		}
		if (key.equals("bgslideshow")) {
			findPreference("weather_theme").setEnabled(
					!sp.getBoolean("bgslideshow", false));
		}
		if(key.equals("slideshowtime")) {
			Preference con = findPreference("slideshowtime");
			// A stored "0" is rewritten to "1". That commit re-enters this listener with the same
			// key, which sees "1" and sets the summary. The outer call then sets the same "1"
			// summary again.
			if(sp.getString("slideshowtime","10").equals("0")) {sp.edit().putString("slideshowtime", "1").commit();}
			con.setSummary(sp.getString("slideshowtime","10") + " " + getString(R.string.minstring));

		}
		if(key.equals("slideanimation")) {
			Preference ani = findPreference("slideanimation");

			// This maps the stored value straight to a resource without the index step used in
			// onPostCreate. An unmatched value again leaves the old summary.
			switch (sp.getString("slideanimation", "1")) {
				case "1":
					ani.setSummary(R.string.anialpha);
					break;
				case "2":
					ani.setSummary(R.string.anirotate);
					break;
				case "3":
					ani.setSummary(R.string.aniscale);
					break;
				case "4":
					ani.setSummary(R.string.anirandom);
					break;
			}
		}
		if (key.equals("ownslideshow")) {
			// These calls repeat the startup rule, so the six wallpaper entries stay disabled
			// exactly while ownslideshow is on.
			findPreference("wallpaper1").setEnabled(
					!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow", false));
			findPreference("wallpaper2").setEnabled(
					!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow", false));
			findPreference("wallpaper3").setEnabled(
					!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow", false));
			findPreference("wallpaper4").setEnabled(
					!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow", false));
			findPreference("wallpaper5").setEnabled(
					!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow", false));
			findPreference("wallpaper6").setEnabled(
					!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow", false));

		}
		if(key.equals("slideshowdir")) {
			findPreference("slideshowdir").setSummary(getPreferenceScreen().getSharedPreferences()
					.getString("slideshowdir", ""));
		}
	}
}

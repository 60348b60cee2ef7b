/*
 * Builds the settings screen from the pref_general XML and keeps it in step with the stored
 * preferences. When the screen is built, onPostCreate sets window flags and orientation, enables
 * or disables dependent entries and fills in summaries from the current values. Afterwards,
 * onSharedPreferenceChanged redoes the matching part of that work for the key that changed. It may
 * also request runtime permissions, open system settings pages, restart FullscreenActivity, or
 * start and stop BatteryStartService. Both methods read the same keys and repeat the same enabling
 * rules and hour formatting, so a change to one rule has to be made in both places.
 */
package prinodor.weathernightdockpro;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Acts as its own listener for the screen's SharedPreferences. onSharedPreferenceChanged therefore
 * sees edits made through the preference entries and also the commits this class makes itself.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Unregistering here pairs with registering in onResume. Keys changed while the screen is
     * paused get no summary refresh, because onResume only re-registers and rebuilds nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Loads the preference screen and then derives every enabled state and summary from the values
     * already stored.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Each window flag is set in its own try block that ignores any Throwable, so a failure on
        // one flag does not stop the screen from loading.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Throwable t) {
        }
        try {
            // Passing the same bits as value and mask turns on keyguard dismissal and
            // keep-screen-on while leaving other window flags untouched.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        } catch (Throwable t) {
        }

        // Must run before any getPreferenceScreen or findPreference call below. Before a screen is
        // added, getPreferenceScreen returns null and every lookup here would fail.
        addGeneralPreferences();

        // "1", which is also the default when nothing is stored, follows the user's rotation
        // setting; "2" to "5" pick portrait, landscape and their reverse forms. Any other value
        // leaves the requested orientation unchanged.
        switch (getPreferenceScreen().getSharedPreferences().getString("screenorientation", "1")) {
            case "1":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            case "2":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "3":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "4":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case "5":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }


        // Tablet mode disables the entries tied to phone and battery events. Otherwise they are
        // enabled, with smscallalarm enabled only when smscall or viberw is on.
        if (getPreferenceScreen().getSharedPreferences().getBoolean("tabletmode", false) == true) {
            findPreference("battery_blink").setEnabled(false);
            findPreference("alarm").setEnabled(false);
            findPreference("smscall").setEnabled(false);
            findPreference("viberw").setEnabled(false);
            findPreference("smscallalarm").setEnabled(false);
            findPreference("battery").setEnabled(false);

        } else {
            findPreference("battery_blink").setEnabled(true);
            findPreference("alarm").setEnabled(true);
            findPreference("smscall").setEnabled(true);
            findPreference("viberw").setEnabled(true);
            if (getPreferenceScreen().getSharedPreferences().getBoolean("viberw", false) == true || getPreferenceScreen().getSharedPreferences().getBoolean("smscall", false) == true) {
                findPreference("smscallalarm").setEnabled(true);
            } else {
                findPreference("smscallalarm").setEnabled(false);
            }
            findPreference("battery").setEnabled(true);
        }

        Preference smscallalarm = findPreference("smscallalarm");
        if (getPreferenceScreen().getSharedPreferences().getBoolean("smscall", false) == false && getPreferenceScreen().getSharedPreferences().getBoolean("viberw", false) == false) {
            smscallalarm.setEnabled(false);
        }


        // "999 999" is the default returned when no city is stored. In that case the citymap
        // summary from the XML is left in place.
        Preference citymap = findPreference("citymap");
        String prCity = getPreferenceScreen().getSharedPreferences().getString("city", "999 999");
        if (!prCity.equals("999 999")) citymap.setSummary(prCity);

        // List summaries show the label of the chosen entry rather than its stored value. getEntry
        // gives null when the stored value matches no entry.
        Preference ConfigBE = findPreference("burneffect");
        if (ConfigBE instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) ConfigBE;
            ConfigBE.setSummary(listPreference.getEntry());
        }
        Preference ConfigBEP = findPreference("burneffectperiod");
        if (ConfigBE instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) ConfigBEP;
            ConfigBEP.setSummary(listPreference.getEntry() + " " + getString(R.string.minstring));
        }
        // Joins the two summaries just set into "<effect> - <period> <minstring>".
        findPreference("burnprotect").setSummary(ConfigBE.getSummary() + " - " + ConfigBEP.getSummary());


        Preference ConfigLF = findPreference("localeformat");
        if (ConfigLF instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) ConfigLF;
            ConfigLF.setSummary(listPreference.getEntry());
        }

        Preference ConfigSO = findPreference("screenorientation");
        if (ConfigSO instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) ConfigSO;
            ConfigSO.setSummary(listPreference.getEntry());
        }
        // Below API 18 viberw stays disabled even outside tablet mode. This line has to come after
        // the tablet-mode block, which would otherwise enable it again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            findPreference("viberw").setEnabled(false);

        // weather_theme is enabled only when neither ownbackground nor bgslideshow is set; the
        // second call runs only if the first left it enabled. ownbackground and background are
        // disabled while bgslideshow is on.
        Preference weatherth = findPreference("weather_theme");
        weatherth.setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("ownbackground",false));
        if (weatherth.isEnabled()==true) weatherth.setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("bgslideshow",false));
        findPreference("ownbackground").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("bgslideshow",false));
        findPreference("background").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("bgslideshow",false));

        // All six wallpaper entries are disabled while ownslideshow is on.
        findPreference("wallpaper1").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow",false));
        findPreference("wallpaper2").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow",false));
        findPreference("wallpaper3").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow",false));
        findPreference("wallpaper4").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow",false));
        findPreference("wallpaper5").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow",false));
        findPreference("wallpaper6").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow",false));
        // These summaries show the raw stored string, with the minstring text added to numeric
        // ones. The defaults match those used when the key was never written, e.g. "10" for
        // slideshowtime.
        findPreference("slideshowdir").setSummary(getPreferenceScreen().getSharedPreferences().getString("slideshowdir", ""));
        findPreference("slideshowtime").setSummary(getPreferenceScreen().getSharedPreferences().getString("slideshowtime", "10") + " " + getString(R.string.minstring));
        findPreference("offscreen").setSummary(getPreferenceScreen().getSharedPreferences().getString("offscreen", "0") + " " + getString(R.string.minstring));
        Preference slideshowanim = findPreference("slideanimation");
        // A slideanimation value outside "1" to "4" keeps the summary from the XML.
        switch (getPreferenceScreen().getSharedPreferences().getString("slideanimation", "1")) {
            case "1":
                slideshowanim.setSummary(R.string.anialpha);
                break;
            case "2":
                slideshowanim.setSummary(R.string.anirotate);
                break;
            case "3":
                slideshowanim.setSummary(R.string.aniscale);
                break;
            case "4":
                slideshowanim.setSummary(R.string.anirandom);
                break;
        }


        findPreference("updateperiod").setSummary(getPreferenceScreen().getSharedPreferences().getString("updateperiod", "0") + " " + getString(R.string.minstring));
        Preference timetostart = findPreference("timetostart");
        // "0", the default, means no time window and is shown with the timetostartalways text. Any
        // other value formats the stored start and stop hours and minutes.
        if (!getPreferenceScreen().getSharedPreferences().getString("timetostart", "0").equals("0")) {
            Boolean ampm = getPreferenceScreen().getSharedPreferences().getBoolean("ampm", false);
            // A window that was never stored defaults to 22:00 until 8:00.
            int chs = getPreferenceScreen().getSharedPreferences().getInt("chasstart", 22);
            int mis = getPreferenceScreen().getSharedPreferences().getInt("minstart", 0);
            int che = getPreferenceScreen().getSharedPreferences().getInt("chasstop", 8);
            int mie = getPreferenceScreen().getSharedPreferences().getInt("minstop", 0);
            // When ampm is true, hours are printed as stored. Otherwise they get an am/pm prefix:
            // 22 becomes "pm10", 0 becomes "am12", 12 becomes "pm12" and 8 becomes "am8". The
            // defaults give "pm10:00 - am8:00".
            if (ampm == true) {
                timetostart.setSummary(chs + ":" + (mis < 10 ? "0" + mis : "" + mis) + " - " + che + ":" + (mie < 10 ? "0" + mie : "" + mie));
            } else {
                // Minutes below 10 get a leading zero, e.g. 5 becomes "05". An hour of 13 becomes
                // "pm1" and 11 becomes "am11", so 13 and 5 print as "pm1:05".
                String chss = "" + chs;
                String chee = "" + che;
                String miss = "" + mis;
                String miee = "" + mie;
                if (mis < 10) miss = "0" + miss;
                if (mie < 10) miee = "0" + miee;
                if (chs > 12) {
                    chs = chs - 12;
                    chss = "pm" + chs;
                } else if (chs == 0) {
                    chss = "am12";
                } else {
                    chss = (chs == 12 ? "pm" : "am") + chs;
                }
                if (che > 12) {
                    che = che - 12;
                    chee = "pm" + che;
                } else if (che == 0) {
                    chee = "am12";
                } else {
                    chee = (che == 12 ? "pm" : "am") + che;
                }
                timetostart.setSummary(chss + ":" + miss + " - " + chee + ":" + miee);
            }
        } else {

            timetostart.setSummary(R.string.timetostartalways);
        }

        // timetostartbeep
        Preference timetostartbeep = findPreference("timetostartbeep");
        // The beep window stores only hours, so both minutes are fixed at zero.
        if (!getPreferenceScreen().getSharedPreferences().getString("timetostartbeep", "0").equals("0")) {
            Boolean ampm = getPreferenceScreen().getSharedPreferences().getBoolean("ampm", false);
            // Default beep window is 7 until 21.
            int chsb = getPreferenceScreen().getSharedPreferences().getInt("chasstartbeep", 7);
            int cheb = getPreferenceScreen().getSharedPreferences().getInt("chasstopbeep", 21);
            String mis = "" + 0;
            String mie = "" + 0;
            if (ampm == true) {
                // mis and mie already hold "0", so the added ":0" gives ":00"; the defaults print
                // as "7:00 - 21:00".
                timetostartbeep.setSummary(chsb + ":0" + mis + " - " + cheb + ":0" + mie);
            } else {
                // With the defaults 7 and 21 this branch gives "am7:00 - pm9:00".
                String chss = "" + chsb;
                String chee = "" + cheb;
                String miss = "" + mis;
                String miee = "" + mie;
                miss = "0" + miss;
                miee = "0" + miee;
                if (chsb > 12) {
                    chsb = chsb - 12;
                    chss = "pm" + chsb;
                } else if (chsb == 0) {
                    chss = "am12";
                } else {
                    chss = (chsb == 12 ? "pm" : "am") + chsb;
                }
                if (cheb > 12) {
                    cheb = cheb - 12;
                    chee = "pm" + cheb;
                } else if (cheb == 0) {
                    chee = "am12";
                } else {
                    chee = (cheb == 12 ? "pm" : "am") + cheb;
                }
                timetostartbeep.setSummary(chss + ":" + miss + " - " + chee + ":" + miee);
            }
        } else {

            timetostartbeep.setSummary(R.string.timetostartalways);
        }

    }

    /**
     * Loads pref_general into the activity's preference screen; onPostCreate calls it once, before
     * any lookup.
     */
    private void addGeneralPreferences() {
        addPreferencesFromResource(R.xml.pref_general);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Each block below tests key on its own, so several can run for one change. A block that
     * returns early skips every later block, including the summary update for the same key. For
     * example, turning ownbackground on without storage access returns before the weather_theme
     * block runs.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // On API 23 and above, turning ownslideshow on without storage read access requests it
            // with request code 105 and returns. The wallpaper entries are then not disabled for
            // this change.
            if (key.equals("ownslideshow") && sharedPreferences.getBoolean("ownslideshow", false)==true&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},105);
                return;
            }
            // Same check for ownbackground with request code 106. It returns before weather_theme,
            // ownbackground and background are updated.
            if (key.equals("ownbackground") && sharedPreferences.getBoolean("ownbackground", false)==true&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},106);
                return;
            }

        // Turning smscall on opens the notification listener settings. It also stores the package
        // of the default SMS app in "smsapp" and of the dialer in "callapp", unless the system
        // chooser ("android") answers for several dialers. Any exception in
        // these lookups is swallowed, so a key not yet written keeps its earlier value.
        if (key.equals("smscall") && sharedPreferences.getBoolean("smscall", false) == true) {

            // API 18 is JELLY_BEAN_MR2, the same bound that keeps viberw disabled.
            if(Build.VERSION.SDK_INT>=18) {
                try {
                    String title = getString(R.string.acesstonotifications);
                    Toast.makeText(getApplicationContext(), title, Toast.LENGTH_LONG).show();
                    Intent intent;
                    intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivity(intent);
                    String packageName;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        packageName = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
                    } else {
                        // Before KitKat, the default SMS package is read from the secure setting
                        // sms_default_application and then resolved through its launch activity.
                        // If resolveActivity returns null, the chained field access throws and the
                        // catch below ends the block.
                        packageName = Settings.Secure.getString(getApplicationContext().getContentResolver(), "sms_default_application");
                        PackageManager pm = getApplicationContext().getPackageManager();
                        packageName = pm.resolveActivity(pm.getLaunchIntentForPackage(packageName), 0).activityInfo.packageName;
                    }
                    // On the main thread, commit notifies this listener again with key "smsapp",
                    // and no block below handles that key.
                    if (packageName != null) sharedPreferences.edit().putString("smsapp", packageName).commit();
                    intent = new Intent(Intent.ACTION_DIAL);
                    packageName = getPackageManager().resolveActivity(intent, 0).activityInfo.applicationInfo.packageName;
                    if (packageName != null && !packageName.equals("android")) sharedPreferences.edit().putString("callapp", packageName).commit();

                } catch (Throwable t) {
                }
            }else{
                // Below API 18 the switch is written back to false and unticked. That commit fires
                // this listener again with smscall false, which does not re-enter this branch.
                sharedPreferences.edit().putBoolean("smscall", false).commit();
                ((CheckBoxPreference) findPreference("smscall")).setChecked(false);
            }
        }


            // alwaysgps needs both coarse and fine location. If either is missing, both are
            // requested with code 108 and the method returns.
            if (key.equals("alwaysgps") && sharedPreferences.getBoolean("alwaysgps", false) == true) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 108);
                    return;
                }
            }

        // Changing localeformat schedules FullscreenActivity to start about 300 ms later. It then
        // sends the running FullscreenActivity an "Exit me" extra with CLEAR_TOP and closes this
        // screen. FLAG_CANCEL_CURRENT with request code 123450 replaces any restart already
        // pending.
        if (key.equals("localeformat")) {
            Intent mStartActivity = new Intent(getApplicationContext(), FullscreenActivity.class);
            int mPendingIntentId = 123450;
            PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake a sleeping device, so the restart fires at the next wake if the
            // screen is off.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300, mPendingIntent);
            Intent myIntent = new Intent(getApplicationContext(), FullscreenActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.putExtra("Exit me", true);
            startActivity(myIntent);
            Toast.makeText(getApplicationContext(), R.string.restartapp, Toast.LENGTH_LONG).show();
            finish();

        }

        // Turning tablet mode on also writes battery and alarm as true and smscall and viberw as
        // false. Each commit calls this listener again with that key. The smscall and viberw calls
        // update smscallalarm, and the lines below then disable it anyway.
        if (key.equals("tabletmode")) {
            if (sharedPreferences.getBoolean("tabletmode", false) == true) {
                sharedPreferences.edit().putBoolean("battery", true).commit();
                sharedPreferences.edit().putBoolean("alarm", true).commit();
                sharedPreferences.edit().putBoolean("smscall", false).commit();
                sharedPreferences.edit().putBoolean("viberw", false).commit();

                findPreference("battery_blink").setEnabled(false);
                findPreference("alarm").setEnabled(false);
                findPreference("smscall").setEnabled(false);
                findPreference("viberw").setEnabled(false);
                findPreference("smscallalarm").setEnabled(false);
                findPreference("battery").setEnabled(false);

            } else {
                findPreference("battery_blink").setEnabled(true);
                findPreference("alarm").setEnabled(true);
                findPreference("smscall").setEnabled(true);
                // Leaving tablet mode re-enables viberw only from API 18, keeping the bound
                // applied in onPostCreate.
                findPreference("viberw").setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
                if (sharedPreferences.getBoolean("viberw", false) == true || sharedPreferences.getBoolean("smscall", false) == true) {
                    findPreference("smscallalarm").setEnabled(true);
                } else {
                    findPreference("smscallalarm").setEnabled(false);
                }
                findPreference("battery").setEnabled(true);

            }
        }

        // Same hour formatting as in onPostCreate, but the separator here is "-" with no spaces:
        // the defaults become "pm10:00-am8:00" until the screen is built again. ampm is read but
        // is not a trigger key, so changing ampm alone leaves this summary as it was.
        if (key.equals("chasstart")||key.equals("chasstop")||key.equals("minstart")||key.equals("minstop")||key.equals("timetostart")) {
            Preference timetostart = findPreference("timetostart");
            if (!getPreferenceScreen().getSharedPreferences().getString("timetostart", "0").equals("0")) {
                Boolean ampm = getPreferenceScreen().getSharedPreferences().getBoolean("ampm", false);
                int chs = getPreferenceScreen().getSharedPreferences().getInt("chasstart", 22);
                int mis = getPreferenceScreen().getSharedPreferences().getInt("minstart", 0);

                int che = getPreferenceScreen().getSharedPreferences().getInt("chasstop", 8);
                int mie = getPreferenceScreen().getSharedPreferences().getInt("minstop", 0);
                String chss = "" + chs;
                String chee = "" + che;
                String miss = "" + mis;
                String miee = "" + mie;
                if (ampm == true) {
                    // Here minutes are padded too, so 22 and 5 print as "22:05".
                    if (mis < 10) miss = "0" + miss;
                    if (mie < 10) miee = "0" + miee;
                    timetostart.setSummary(chss + ":" + miss + "-" + chee + ":" + miee);
                } else {
                    if (mis < 10) miss = "0" + miss;
                    if (mie < 10) miee = "0" + miee;
                    if (chs > 12) {
                        chs = chs - 12;
                        chss = "pm" + chs;
                    } else if (chs == 0) {
                        chss = "am12";
                    } else {
                        chss = (chs == 12 ? "pm" : "am") + chs;
                    }
                    if (che > 12) {
                        che = che - 12;
                        chee = "pm" + che;
                    } else if (che == 0) {
                        chee = "am12";
                    } else {
                        chee = (che == 12 ? "pm" : "am") + che;
                    }
                    timetostart.setSummary(chss + ":" + miss + "-" + chee + ":" + miee);
                }
            } else {
                timetostart.setSummary(R.string.timetostartalways);
            }
        }

        // timetostartbeep
        if (key.equals("chasstartbeep")||key.equals("chasstopbeep")||key.equals("timetostartbeep")) {
            // Beep summaries use fixed zero minutes and the same "-" separator, e.g.
            // "am7:00-pm9:00" for 7 and 21 with ampm off.
            Preference timetostartbeep = findPreference("timetostartbeep");
            if (!getPreferenceScreen().getSharedPreferences().getString("timetostartbeep", "0").equals("0")) {
                Boolean ampm = getPreferenceScreen().getSharedPreferences().getBoolean("ampm", false);
                int chsb = getPreferenceScreen().getSharedPreferences().getInt("chasstartbeep", 7);
                int cheb = getPreferenceScreen().getSharedPreferences().getInt("chasstopbeep", 21);
                String mis = "" + 0;
                String mie = "" + 0;
                String chss = "" + chsb;
                String chee = "" + cheb;
                String miss = "" + mis;
                String miee = "" + mie;
                if (ampm == true) {
                    // miss starts as "0", so one more "0" gives "00".
                    miss = "0" + miss;
                    miee = "0" + miee;
                    timetostartbeep.setSummary(chss + ":" + miss + "-" + chee + ":" + miee);
                } else {
                    miss = "0" + miss;
                    miee = "0" + miee;
                    if (chsb > 12) {
                        chsb = chsb - 12;
                        chss = "pm" + chsb;
                    } else if (chsb == 0) {
                        chss = "am12";
                    } else {
                        chss = (chsb == 12 ? "pm" : "am") + chsb;
                    }
                    if (cheb > 12) {
                        cheb = cheb - 12;
                        chee = "pm" + cheb;
                    } else if (cheb == 0) {
                        chee = "am12";
                    } else {
                        chee = (cheb == 12 ? "pm" : "am") + cheb;
                    }
                    timetostartbeep.setSummary(chss + ":" + miss + "-" + chee + ":" + miee);
                }
            } else {
                timetostartbeep.setSummary(R.string.timetostartalways);
            }
        }



        // Reached for ownbackground only when it was turned off or storage access is already
        // granted, because the request block above returns first.
        if (key.equals("bgslideshow")||key.equals("ownbackground")) {
            Preference weatherth = findPreference("weather_theme");
            weatherth.setEnabled(!sharedPreferences.getBoolean("ownbackground",false));
            if (weatherth.isEnabled()==true) weatherth.setEnabled(!sharedPreferences.getBoolean("bgslideshow",false));
            findPreference("ownbackground").setEnabled(!sharedPreferences.getBoolean("bgslideshow",false));
            findPreference("background").setEnabled(!sharedPreferences.getBoolean("bgslideshow",false));
        }

        // Reached only when ownslideshow was turned off or storage access is already granted, for
        // the same reason.
        if (key.equals("ownslideshow")) {
            findPreference("wallpaper1").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow",false));
            findPreference("wallpaper2").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow",false));
            findPreference("wallpaper3").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow",false));
            findPreference("wallpaper4").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow",false));
            findPreference("wallpaper5").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow",false));
            findPreference("wallpaper6").setEnabled(!getPreferenceScreen().getSharedPreferences().getBoolean("ownslideshow",false));
            }

        if (key.equals("slideshowdir")) {
            findPreference("slideshowdir").setSummary(getPreferenceScreen().getSharedPreferences().getString("slideshowdir", ""));
        }

        // An empty or "0" slideshow time is stored as "1". That commit runs this block again,
        // which finds "1" and only sets the summary, e.g. "1 <minstring>".
        if (key.equals("slideshowtime")) {
            Preference slideshowtime = findPreference("slideshowtime");
            if (sharedPreferences.getString("slideshowtime", "10").equals("0") || sharedPreferences.getString("slideshowtime", "10").length() == 0)
                sharedPreferences.edit().putString("slideshowtime", "1").commit();
            slideshowtime.setSummary(sharedPreferences.getString("slideshowtime", "10") + " " + getString(R.string.minstring));
        }

        if (key.equals("slideanimation")) {
            Preference slideshowanim = findPreference("slideanimation");
            switch (sharedPreferences.getString("slideanimation", "1")) {
                case "1":
                    slideshowanim.setSummary(R.string.anialpha);
                    break;
                case "2":
                    slideshowanim.setSummary(R.string.anirotate);
                    break;
                case "3":
                    slideshowanim.setSummary(R.string.aniscale);
                    break;
                case "4":
                    slideshowanim.setSummary(R.string.anirandom);
                    break;
            }
        }

        // An empty offscreen value is stored back as "0". Unlike slideshowtime, "0" itself is kept
        // as a valid value.
        if (key.equals("offscreen")) {
            if (sharedPreferences.getString("offscreen", "0").length() == 0)
                sharedPreferences.edit().putString("offscreen", "0").commit();
            findPreference("offscreen").setSummary(sharedPreferences.getString("offscreen", "0") + " " + getString(R.string.minstring));
        }
        // smscallalarm is enabled when smscall or viberw is true and disabled when both are false.
        // The two conditions exclude each other, so exactly one of them applies.
        if (key.equals("smscall")) {
            Preference smscallalarm = findPreference("smscallalarm");
            if (getPreferenceScreen().getSharedPreferences().getBoolean("smscall", false) == false && getPreferenceScreen().getSharedPreferences().getBoolean("viberw", false) == false) {
                smscallalarm.setEnabled(false);
            }
            if (getPreferenceScreen().getSharedPreferences().getBoolean("smscall", false) == true || getPreferenceScreen().getSharedPreferences().getBoolean("viberw", false) == true) {
                smscallalarm.setEnabled(true);
            }
        }

        if (key.equals("updateperiod"))
            findPreference("updateperiod").setSummary(getPreferenceScreen().getSharedPreferences().getString("updateperiod", "0") + " " + getString(R.string.minstring));

        // Rebuilds both burn-in summaries and their combined burnprotect text whenever either list
        // changes.
        if (key.equals("burneffect")||key.equals("burneffectperiod")) {
            Preference ConfigBE = findPreference("burneffect");
            if (ConfigBE instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) ConfigBE;
                ConfigBE.setSummary(listPreference.getEntry());
            }
            Preference ConfigBEP = findPreference("burneffectperiod");
            if (ConfigBE instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) ConfigBEP;
                ConfigBEP.setSummary(listPreference.getEntry() + " " + getString(R.string.minstring));
            }
            findPreference("burnprotect").setSummary(ConfigBE.getSummary() + " - " + ConfigBEP.getSummary());
        }

        // Still runs after the restart block above has called finish, since that block does not
        // return; it only updates the summary on a screen that is closing.
        if (key.equals("localeformat")) {
            Preference ConfigLF = findPreference("localeformat");
            if (ConfigLF instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) ConfigLF;
                ConfigLF.setSummary(listPreference.getEntry());
            }

        }

        // On API 23 and above, turning brightswitch on without permission to write system settings
        // opens that settings page for this package with request code 200. It then returns, which
        // skips the orientation, city, viberw and onpower blocks.
        if (key.equals("brightswitch") && sharedPreferences.getBoolean("brightswitch", false) == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sharedPreferences.getBoolean("brightswitch", false) == true) {
                if (!Settings.System.canWrite(getApplicationContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 200);
                    return;
                }
            }
        }

        // Only the summary changes here. The requested orientation is applied only in
        // onPostCreate, when the screen is built again.
        if (key.equals("screenorientation")) {
            Preference ConfigSO = findPreference("screenorientation");
            if (ConfigSO instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) ConfigSO;
                ConfigSO.setSummary(listPreference.getEntry());
            }
        }

        // When city is reset to the default "999 999", the previous summary stays visible because
        // nothing overwrites it.
        if (key.equals("city")) {
            Preference CityMapall = findPreference("citymap");
            String prCityall = getPreferenceScreen().getSharedPreferences().getString("city", "999 999");
            if (!prCityall.equals("999 999")) CityMapall.setSummary(prCityall);
        }

        // Applies the smscall rule for smscallalarm when viberw changes.
        if (key.equals("viberw")) {
            Preference smscallalarm = findPreference("smscallalarm");
            if (getPreferenceScreen().getSharedPreferences().getBoolean("smscall", false) == false && getPreferenceScreen().getSharedPreferences().getBoolean("viberw", false) == false) {
                smscallalarm.setEnabled(false);
            }
            if (getPreferenceScreen().getSharedPreferences().getBoolean("smscall", false) == true || getPreferenceScreen().getSharedPreferences().getBoolean("viberw", false) == true) {
                smscallalarm.setEnabled(true);
            }
        }

        // Switching onpower on starts BatteryStartService, as a foreground service from API 26,
        // and switching it off stops the service. Any Throwable is ignored, so the switch can stay
        // on while no service runs.
        if (key.equals("onpower")) {
            try {
                if (sharedPreferences.getBoolean("onpower", false) == true) {
                    if (Build.VERSION.SDK_INT >= 26){
                        startForegroundService(new Intent(getApplicationContext(), BatteryStartService.class));
                    } else{
                        startService(new Intent(getApplicationContext(), BatteryStartService.class));
                    }
                }else{
                    stopService(new Intent(getApplicationContext(), BatteryStartService.class));
                }
            } catch (Throwable t) {
            }
        }

    }
}

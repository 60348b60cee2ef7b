/*
 * Checks SettingsActivity and DaydreamSettings1 under Robolectric by what their preference rows
 * show, store and unlock. Each test seeds the default SharedPreferences, opens a screen through
 * openSettings or openDaydreamFromSettingsRow, changes rows with check, type and choose or by
 * committing to the preferences directly, and reads back each row's summary and enabled state by
 * key. Assertions after direct commits expect an already open screen to follow changes in that
 * preference file. Side effects such as started activities and services and scheduled alarms are
 * read from Robolectric shadows, and each read removes what it returns.
 */
package prinodor.weathernightdockpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Robolectric gives each test a fresh application, so the preferences below start empty unless
     * a test seeds them.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The tests expect both screens to read and write their rows in this default file.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);

    /**
     * setup runs create, start and resume, so rows and their summaries are in place before any
     * assertion.
     */
    private static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static DaydreamSettings1 openDaydreamFromSettingsRow() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Takes the intent the daydream row really carries instead of building one, so a wrong
        // target in the row fails here.
        Intent intent = settings.get().findPreference("daydream").getIntent();
        // Settings is paused and stopped, not destroyed, as when the user leaves it for the next
        // screen.
        settings.pause().stop();
        return Robolectric.buildActivity(DaydreamSettings1.class, intent).setup().get();
    }

    private static String summary(PreferenceActivity screen, String key) {
        CharSequence text = screen.findPreference(key).getSummary();
        // A summary may be null; it is turned into a String because a CharSequence such as a
        // SpannedString never equals the String literals it is compared with.
        return text == null ? null : text.toString();
    }

    private static boolean enabled(PreferenceActivity screen, String key) {
        // An unknown key gives no preference and the call throws, failing the test.
        return screen.findPreference(key).isEnabled();
    }

    /**
     * In the framework setChecked, setText and setValue store the value but do not call the row's
     * change listener, so every reaction checked here must come from the stored change itself.
     */
    private static void check(PreferenceActivity screen, String key, boolean value) {
        ((CheckBoxPreference) screen.findPreference(key)).setChecked(value);
    }

    private static void type(PreferenceActivity screen, String key, String text) {
        ((EditTextPreference) screen.findPreference(key)).setText(text);
    }

    private static void choose(PreferenceActivity screen, String key, String value) {
        ((ListPreference) screen.findPreference(key)).setValue(value);
    }

    // The settings screen shows stored values on opening and stores and reflects a changed row.
    @Test
    public void generalSettingsShowStoredValuesAndReactToChangedRows() {
        // commit writes synchronously before the screen opens; with timetostart at 1 and no hours
        // stored, the window reads 22:00 to 8:00.
        preferences.edit().putString("city", "Berlin").putString("timetostart", "1").commit();
        SettingsActivity settings = openSettings();
        assertEquals("Berlin", summary(settings, "citymap"));
        assertEquals("pm10:00 - am8:00", summary(settings, "timetostart"));
        // smscallalarm is locked while neither viberw nor smscall is on.
        assertFalse(enabled(settings, "smscallalarm"));

        check(settings, "viberw", true);
        assertTrue(preferences.getBoolean("viberw", false));
        assertTrue(enabled(settings, "smscallalarm"));
        type(settings, "updateperiod", "30");
        assertEquals("30 min", summary(settings, "updateperiod"));
    }

    // The daydream row opens DaydreamSettings1, which stores a changed row and updates its summary.
    @Test
    public void daydreamSettingsOpenFromSettingsRowAndReactToChangedRows() {
        DaydreamSettings1 daydream = openDaydreamFromSettingsRow();
        // With nothing stored, the daydream screen shows Fade and a 10-minute period.
        assertEquals("Fade", summary(daydream, "slideanimation"));
        assertEquals("10 min", summary(daydream, "slideshowtime"));

        choose(daydream, "slideanimation", "3");
        // The list stores the value 3 while the summary shows its entry, Scale.
        assertEquals("3", preferences.getString("slideanimation", null));
        assertEquals("Scale", summary(daydream, "slideanimation"));
    }

    // Start and beep windows: am/pm (noon is pm12) and 24-hour summaries, on opening (" - ") and after a change ("-").
    @Test
    public void startAndBeepWindowSummariesFollowClockFormatAndChanges() {
        // Trace: start 12:30 gives pm12:30 and stop 0:05 gives am12:05; the beep window has no
        // minutes stored, so hours 6 and 12 give am6:00 and pm12:00.
        preferences.edit().putString("timetostart", "1").putInt("chasstart", 12).putInt("minstart", 30)
                .putInt("chasstop", 0).putInt("minstop", 5).putString("timetostartbeep", "1")
                .putInt("chasstartbeep", 6).putInt("chasstopbeep", 12).commit();
        SettingsActivity settings = openSettings();
        assertEquals("pm12:30 - am12:05", summary(settings, "timetostart"));
        assertEquals("am6:00 - pm12:00", summary(settings, "timetostartbeep"));

        // Only the stop hour changes, so 13:05 becomes pm1:05 while the start stays pm12:30.
        preferences.edit().putInt("chasstop", 13).commit();
        assertEquals("pm12:30-pm1:05", summary(settings, "timetostart"));
        preferences.edit().putInt("chasstopbeep", 0).commit();
        assertEquals("am6:00-am12:00", summary(settings, "timetostartbeep"));

        // ampm true gives 24-hour summaries without am or pm, as the following asserts show with
        // 13:07 and midnight as 0:00.
        preferences.edit().putBoolean("ampm", true).commit();
        preferences.edit().putInt("minstop", 7).commit();
        assertEquals("12:30-13:07", summary(settings, "timetostart"));
        preferences.edit().putInt("chasstartbeep", 8).commit();
        // Hours are not zero-padded: 8 and 0 read as 8:00 and 0:00.
        assertEquals("8:00-0:00", summary(settings, "timetostartbeep"));

        // A new screen rebuilds both summaries from the stored 24-hour values in the spaced form.
        SettingsActivity reopened = openSettings();
        assertEquals("12:30 - 13:07", summary(reopened, "timetostart"));
        assertEquals("8:00 - 0:00", summary(reopened, "timetostartbeep"));
        // A timetostart or timetostartbeep of 0 gives Always, and the reopened screen follows both
        // commits.
        preferences.edit().putString("timetostart", "0").putString("timetostartbeep", "0").commit();
        assertEquals("Always", summary(reopened, "timetostart"));
        assertEquals("Always", summary(reopened, "timetostartbeep"));
    }

    // Tablet mode forces battery/alarm on and smscall/viberw off and locks the phone rows; off unlocks them.
    @Test
    public void tabletModeForcesDeviceValuesAndLocksPhoneRows() {
        // viberw starts on so smscallalarm is unlocked, letting the tablet switch be seen to lock
        // it.
        preferences.edit().putBoolean("viberw", true).commit();
        SettingsActivity settings = openSettings();
        assertTrue(enabled(settings, "smscallalarm"));

        check(settings, "tabletmode", true);
        assertTrue(preferences.getBoolean("battery", false));
        assertTrue(preferences.getBoolean("alarm", false));
        assertFalse(preferences.getBoolean("smscall", true));
        assertFalse(preferences.getBoolean("viberw", true));
        String[] phoneRows = {"battery_blink", "alarm", "battery", "smscall", "viberw", "smscallalarm"};
        for (String key : phoneRows) assertFalse(key, enabled(settings, key));
        // Opened while tabletmode is stored as on, a new screen locks the same rows at creation
        // too.
        SettingsActivity reopened = openSettings();
        for (String key : phoneRows) assertFalse(key, enabled(reopened, key));

        check(settings, "tabletmode", false);
        // Turning tablet mode off on the first screen unlocks five rows; smscallalarm stays locked
        // because tablet mode stored viberw and smscall as off.
        for (String key : phoneRows) assertEquals(key, !key.equals("smscallalarm"), enabled(settings, key));
        check(settings, "viberw", false);
        assertFalse(enabled(settings, "smscallalarm"));
    }

    // Turning smscall on opens the notification-listener settings, stores the SMS and dial apps and unlocks the sound row.
    @Test
    public void smscallOpensNotificationAccessAndStoresDefaultApps() {
        // Registers a dial activity with an ACTION_DIAL filter in the default category, so the
        // package manager can resolve a dialer for callapp.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        // Sets the package Robolectric reports as the default SMS app, expected later in smsapp.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        SettingsActivity settings = openSettings();

        check(settings, "smscall", true);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(settings).getNextStartedActivity().getAction());
        assertEquals("com.example.sms", preferences.getString("smsapp", null));
        assertEquals("com.example.dialer", preferences.getString("callapp", null));
        assertTrue(enabled(settings, "smscallalarm"));
        check(settings, "smscall", false);
        assertFalse(enabled(settings, "smscallalarm"));
        // getNextStartedActivity removed the listener-settings intent above, so null here means
        // turning smscall off started nothing.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    // Slideshow period "0" or empty is stored as "1" and an emptied screen-off time as "0", with their summaries.
    @Test
    public void slideshowPeriodAndScreenOffEntriesAreNormalised() {
        SettingsActivity settings = openSettings();
        assertEquals("10 min", summary(settings, "slideshowtime"));
        assertEquals("0 min", summary(settings, "offscreen"));
        // Trace: 0 is stored back as 1 and shown as 1 min; an empty entry below gives 1 as well.
        type(settings, "slideshowtime", "0");
        assertEquals("1", preferences.getString("slideshowtime", null));
        assertEquals("1 min", summary(settings, "slideshowtime"));
        type(settings, "slideshowtime", "");
        assertEquals("1", preferences.getString("slideshowtime", null));
        type(settings, "slideshowtime", "15");
        assertEquals("15 min", summary(settings, "slideshowtime"));
        type(settings, "offscreen", "");
        assertEquals("0", preferences.getString("offscreen", null));
        assertEquals("0 min", summary(settings, "offscreen"));
        type(settings, "offscreen", "5");
        assertEquals("5 min", summary(settings, "offscreen"));
    }

    // The onpower switch starts BatteryStartService when turned on and stops it when turned off.
    @Test
    public void onpowerStartsAndStopsBatteryStartService() {
        SettingsActivity settings = openSettings();
        check(settings, "onpower", true);
        assertEquals(BatteryStartService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        check(settings, "onpower", false);
        // Stopped services are kept apart from started ones, so this reads the stop made by
        // turning onpower off.
        assertEquals(BatteryStartService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }

    // A language change schedules the relaunch alarm, tells the dock screen to exit and closes settings.
    @Test
    public void localeChangeRelaunchesTheApp() {
        SettingsActivity settings = openSettings();
        assertEquals("System", summary(settings, "localeformat"));
        // Choosing value 1 triggers the relaunch sequence checked below.
        choose(settings, "localeformat", "1");

        ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // RTC fires at a wall-clock time and does not wake a sleeping device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(FullscreenActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Intent exit = shadowOf(settings).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("Exit me", false));
        // With FLAG_ACTIVITY_CLEAR_TOP a FullscreenActivity already in the task gets this intent
        // and the activities above it are closed.
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
        // The summary is still updated although settings is finishing.
        assertEquals("English", summary(settings, "localeformat"));
    }

    // City and burn-in rows: the chosen city and "effect - period min" summaries follow the stored values.
    @Test
    public void cityAndBurnProtectSummariesFollowStoredValues() {
        SettingsActivity settings = openSettings();
        // With nothing stored the row combines the effect and period defaults, Move and 5 min.
        assertEquals("Move - 5 min", summary(settings, "burnprotect"));
        // burnprotect shows a summary built from two other rows, burneffect and burneffectperiod;
        // value 2 gives Fade.
        choose(settings, "burneffect", "2");
        assertEquals("Fade - 5 min", summary(settings, "burnprotect"));
        choose(settings, "burneffectperiod", "30");
        assertEquals("Fade - 30 min", summary(settings, "burnprotect"));
        preferences.edit().putString("city", "Paris").commit();
        assertEquals("Paris", summary(settings, "citymap"));
        preferences.edit().putString("city", "999 999").commit();
        // The value 999 999 is not shown; the summary keeps the last city, Paris.
        assertEquals("Paris", summary(settings, "citymap"));
    }

    // Background switches lock the weather theme, background rows and wallpapers; own images need storage access first.
    @Test
    public void backgroundSwitchesLockThemeAndWallpaperRows() {
        // Stored before opening, ownbackground on locks weather_theme and unlocks background at
        // creation.
        preferences.edit().putBoolean("ownbackground", true).commit();
        SettingsActivity settings = openSettings();
        assertFalse(enabled(settings, "weather_theme"));
        assertTrue(enabled(settings, "background"));

        check(settings, "ownslideshow", true);
        // Without storage permission, turning ownslideshow on leaves the wallpaper rows unlocked.
        assertTrue(enabled(settings, "wallpaper1"));
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The switch is turned off and on again so it goes on with access granted, after which all
        // six wallpaper rows are locked.
        check(settings, "ownslideshow", false);
        check(settings, "ownslideshow", true);
        for (int i = 1; i <= 6; i++) assertFalse(enabled(settings, "wallpaper" + i));
        check(settings, "ownbackground", false);
        assertTrue(enabled(settings, "weather_theme"));
        check(settings, "bgslideshow", true);
        assertFalse(enabled(settings, "weather_theme"));
        assertFalse(enabled(settings, "ownbackground"));
        assertFalse(enabled(settings, "background"));
    }

    // DaydreamSettings1: tablet mode forces and locks alarm/battery, slideshows lock theme and wallpapers, "0" period becomes "1".
    @Test
    public void daydreamRowsFollowTabletModeSlideshowsAndPeriod() {
        // Seeded before opening, so DaydreamSettings1 must apply tablet mode, both slideshows and
        // animation 4, shown as Random, at creation.
        preferences.edit().putBoolean("tabletmode", true).putBoolean("bgslideshow", true)
                .putBoolean("ownslideshow", true).putString("slideanimation", "4").commit();
        DaydreamSettings1 daydream = openDaydreamFromSettingsRow();
        assertFalse(enabled(daydream, "alarm"));
        assertFalse(enabled(daydream, "battery"));
        assertFalse(enabled(daydream, "weather_theme"));
        // Here the wallpaper rows are locked without any storage permission granted in the test.
        for (int i = 1; i <= 6; i++) assertFalse(enabled(daydream, "wallpaper" + i));
        assertEquals("Random", summary(daydream, "slideanimation"));

        check(daydream, "tabletmode", false);
        assertTrue(enabled(daydream, "alarm"));
        assertTrue(enabled(daydream, "battery"));
        // Turning tablet mode back on stores alarm and battery as on and locks both rows again.
        check(daydream, "tabletmode", true);
        assertTrue(preferences.getBoolean("alarm", false));
        assertTrue(preferences.getBoolean("battery", false));
        assertFalse(enabled(daydream, "alarm"));
        assertFalse(enabled(daydream, "battery"));
        check(daydream, "bgslideshow", false);
        assertTrue(enabled(daydream, "weather_theme"));
        check(daydream, "bgslideshow", true);
        assertFalse(enabled(daydream, "weather_theme"));
        check(daydream, "ownslideshow", false);
        for (int i = 1; i <= 6; i++) assertTrue(enabled(daydream, "wallpaper" + i));
        // As in SettingsActivity, a period of 0 is stored as 1.
        type(daydream, "slideshowtime", "0");
        assertEquals("1", preferences.getString("slideshowtime", null));
        assertEquals("1 min", summary(daydream, "slideshowtime"));
        choose(daydream, "slideanimation", "2");
        assertEquals("Rotate", summary(daydream, "slideanimation"));
    }
}

/*
 * Robolectric tests that drive the app's alarm and power paths from outside: they write
 * preferences, send broadcasts on the application, idle the main looper so receivers run, and then
 * inspect scheduled alarms, sent broadcasts and started activities and services. The clock is
 * never moved. setLocalTime swaps the default time zone so that the real current instant reads as
 * the wanted wall time, and expectedSeconds works out each wanted trigger in that same zone. So
 * setLocalTime has to run before the code under test computes a time. getNextStartedActivity and
 * getNextStartedService consume what they return, so each check sees only starts made since the
 * previous check.
 */
package prinodor.weathernightdockpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TimePicker;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class AlarmAndPowerTest {
    /**
     * Captured when the test instance is built, before any setLocalTime call, so restoreTimeZone
     * can put the JVM default back.
     */
    private final TimeZone originalZone = TimeZone.getDefault();
    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
    /**
     * Shadow of the real AlarmManager, which records every alarm the app sets, with its type,
     * trigger time and PendingIntent.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));

    @After
    public void restoreTimeZone() {
        // Without this, the shifted zone with its one-hour jump would leak into later tests
        // running in the same JVM.
        TimeZone.setDefault(originalZone);
    }

    // Picks a GMT offset (-12:00..+14:00) that makes the local wall clock read hour:minute now, in a zone whose
    // clocks go forward an hour tomorrow at 02:00, so that tomorrow is 23 hours long.
    private static void setLocalTime(int hour, int minute) throws InterruptedException {
        long now = Calendar.getInstance().getTimeInMillis();
        // Within the last 5 s of a minute, sleeps until 100 ms into the next minute, so the minute
        // computed below is still current when the code under test reads the clock.
        if (now % 60000 > 55000) Thread.sleep(60100 - now % 60000);
        now = Calendar.getInstance().getTimeInMillis();
        int offset = Math.floorMod(hour * 60 + minute - (int) (now / 60000 % 1440), 1440);
        if (offset > 14 * 60) offset -= 1440;
        // Tomorrow's date is taken in a fixed zone with the chosen offset, so it is the local
        // tomorrow, not the UTC one.
        Calendar tomorrow = Calendar.getInstance(new SimpleTimeZone(offset * 60000, "Fixed"));
        tomorrow.add(Calendar.DATE, 1);
        Calendar weekLater = (Calendar) tomorrow.clone();
        weekLater.add(Calendar.DATE, 7);
        // The day-of-week argument is 0, so the start and end rules fall on exact dates. The jump
        // starts at 02:00 tomorrow and ends at 02:00 a week later, with the default one-hour
        // saving.
        TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "Changing", tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE), 0,
                7200000, weekLater.get(Calendar.MONTH), weekLater.get(Calendar.DATE), 0, 7200000));
    }

    // Seconds of today (days=0) or tomorrow (days=1) at hour:minute:00 local; the code keeps the current milliseconds.
    private static long expectedSeconds(int days, int hour, int minute) {
        // Uses the default zone set by setLocalTime. add(DATE) keeps the wall time across the
        // jump, so tomorrow's 06:45 is 23 hours after today's, not 24.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Matches alarms by the request code of their PendingIntent and returns the first match, or
     * null when no alarm has that code.
     */
    private ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm scheduled : alarms.getScheduledAlarms())
            if (shadowOf(scheduled.operation).getRequestCode() == requestCode) return scheduled;
        return null;
    }

    private long alarmSeconds(int requestCode) {
        ScheduledAlarm scheduled = alarm(requestCode);
        // Fails with the code in the message instead of a NullPointerException when the alarm was
        // never set.
        assertNotNull("no alarm with request code " + requestCode, scheduled);
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());
        return scheduled.getTriggerAtMs() / 1000;
    }

    private void fire(ScheduledAlarm scheduled) {
        // fireAlarm only sends the PendingIntent. Idling the main looper lets the receiving
        // broadcast receiver or activity start actually run.
        alarms.fireAlarm(scheduled);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void boot() {
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastFinishBroadcast() {
        // Keeps overwriting found, so it returns the last matching broadcast, or null if none was
        // sent.
        Intent found = null;
        for (Intent sent : shadowOf(application).getBroadcastIntents())
            if ("prinodor.weathernightdockpro.action".equals(sent.getAction())) found = sent;
        return found;
    }

    private void startPowerService() {
        // Starts the service with an explicit intent and startCommand(0, 1), meaning no flags and
        // start id 1, so that it registers its power receiver.
        Robolectric.buildService(BatteryStartService.class, new Intent(application, BatteryStartService.class)).create().startCommand(0, 1);
    }

    private Intent connectPowerAt(int hour, int minute) throws InterruptedException {
        setLocalTime(hour, minute);
        application.sendBroadcast(new Intent("android.intent.action.ACTION_POWER_CONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the connect opened nothing. That null is what the window tests assert
        // on.
        return shadowOf(application).getNextStartedActivity();
    }

    private static void assertOpensDock(Intent opened) {
        assertEquals(WeatherServer.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("autostart", false));
        // Compares the flags for equality, so any extra flag fails the check, as does a missing
        // one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, opened.getFlags());
    }

    /**
     * Walks the tree depth first, parent before children. Index 0 in the result is the first
     * matching view in layout order.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    // The sleepwake row opens SleepActivity; its boxes and pickers store values and leaving sets both exact alarms.
    @Test
    public void sleepScreenStoresChoicesAndSetsAlarmsWhenLeft() throws Exception {
        // A touch screen: outside touch mode the listener's clearFocus makes the picker re-read a hidden field.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Opens the screen with the intent the sleepwake settings row builds.
        ActivityController<SleepActivity> controller = Robolectric.buildActivity(SleepActivity.class, SettingsRows.intent("sleepwake")).setup();
        View root = controller.get().getWindow().getDecorView();
        List<CheckBox> boxes = views(root, CheckBox.class, new ArrayList<>());
        List<TimePicker> pickers = views(root, TimePicker.class, new ArrayList<>());
        assertFalse(pickers.get(0).isEnabled());
        boxes.get(0).performClick();
        boxes.get(1).performClick();
        assertTrue(preferences.getBoolean("sleeptime", false));
        assertTrue(preferences.getBoolean("waketime", false));
        assertTrue(pickers.get(0).isEnabled());
        pickers.get(0).setHour(22);
        pickers.get(0).setMinute(15);
        pickers.get(1).setHour(6);
        pickers.get(1).setMinute(45);
        assertEquals(22, preferences.getInt("chassleep", -1));
        assertEquals(15, preferences.getInt("minsleep", -1));
        assertEquals(6, preferences.getInt("chaswake", -1));
        assertEquals(45, preferences.getInt("minwake", -1));
        // Set after the pickers and before stop, because the alarms are computed on leaving. At
        // 12:00, 22:15 is still ahead, so it falls today, while 06:45 has passed, so it falls
        // tomorrow.
        setLocalTime(12, 0);
        controller.pause().stop();
        assertEquals(expectedSeconds(0, 22, 15), alarmSeconds(1));
        assertEquals(expectedSeconds(1, 6, 45), alarmSeconds(3));
        Intent sleep = shadowOf(alarm(1).operation).getSavedIntent();
        assertEquals(SleepReceiver.class.getName(), sleep.getComponent().getClassName());
        assertTrue(sleep.getBooleanExtra("timetosleep", false));
        // A default of true makes this pass only if the wake alarm carries timetosleep=false
        // explicitly or the extra's value is false.
        assertFalse(shadowOf(alarm(3).operation).getSavedIntent().getBooleanExtra("timetosleep", true));
    }

    // The set sleep alarm broadcasts finishaction=finish, the wake alarm opens WeatherServer; each sets tomorrow's alarm.
    @Test
    public void firedAlarmsCloseOrOpenDockAndSetNextDay() throws Exception {
        preferences.edit().putBoolean("sleeptime", true).putBoolean("waketime", true)
                .putInt("chassleep", 23).putInt("minsleep", 30).putInt("chaswake", 6).commit();
        boot();
        // Set before firing, so the follow-up alarm under code 12 must be computed as tomorrow at
        // 23:30.
        setLocalTime(23, 30);
        fire(alarm(5));
        assertEquals("finish", lastFinishBroadcast().getStringExtra("finishaction"));
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals(expectedSeconds(1, 23, 30), alarmSeconds(12));
        setLocalTime(6, 0);
        fire(alarm(7));
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertOpensDock(opened);
        // The opened intent carries no "Exit me" extra, so the dock screen built from it stays
        // open.
        assertFalse(Robolectric.buildActivity(WeatherServer.class, opened).setup().get().isFinishing());
        assertEquals(expectedSeconds(1, 6, 0), alarmSeconds(11));
    }

    // An alarm whose flag was turned off after it was set neither acts nor sets another alarm.
    @Test
    public void alarmsWhoseFlagWasTurnedOffDoNothing() {
        preferences.edit().putBoolean("sleeptime", true).putBoolean("waketime", true).commit();
        boot();
        // The flags are turned off after boot has already scheduled alarms 5 and 7, so the check
        // has to happen when each alarm fires.
        preferences.edit().putBoolean("sleeptime", false).putBoolean("waketime", false).commit();
        fire(alarm(5));
        fire(alarm(7));
        assertNull(lastFinishBroadcast());
        assertNull(shadowOf(application).getNextStartedActivity());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    // BOOT_COMPLETED re-arms both alarms from the stored times and starts BatteryStartService only when onpower.
    @Test
    public void bootRearmsAlarmsAndStartsPowerService() throws Exception {
        preferences.edit().putBoolean("sleeptime", true).putBoolean("waketime", true).putBoolean("onpower", true)
                .putInt("chassleep", 22).putInt("minsleep", 30).putInt("chaswake", 7).putInt("minwake", 15).commit();
        // At 12:00, sleep at 22:30 falls today and wake at 07:15 falls tomorrow.
        setLocalTime(12, 0);
        boot();
        assertEquals(expectedSeconds(0, 22, 30), alarmSeconds(5));
        assertEquals(expectedSeconds(1, 7, 15), alarmSeconds(7));
        Intent sleep = shadowOf(alarm(5).operation).getSavedIntent();
        assertEquals(SleepReceiver.class.getName(), sleep.getComponent().getClassName());
        assertTrue(sleep.getBooleanExtra("timetosleep", false));
        assertFalse(shadowOf(alarm(7).operation).getSavedIntent().getBooleanExtra("timetosleep", true));
        assertEquals(BatteryStartService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        preferences.edit().putBoolean("onpower", false).commit();
        boot();
        assertNull(shadowOf(application).getNextStartedService());
    }

    // The service, started as BootReceiver starts it, runs in the foreground and opens WeatherServer on power connect.
    @Test
    public void powerServiceOpensDockOnPowerConnected() throws Exception {
        preferences.edit().putBoolean("onpower", true).commit();
        boot();
        // Uses the exact intent that boot started, so the service is tested as it would really be
        // started.
        Intent start = shadowOf(application).getNextStartedService();
        ServiceController<BatteryStartService> service = Robolectric.buildService(BatteryStartService.class, start).create().startCommand(0, 1);
        // The service must have posted a foreground notification from startCommand.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Starting the service alone opens no screen. Only the power-connect broadcast does.
        assertNull(shadowOf(application).getNextStartedActivity());
        application.sendBroadcast(new Intent("android.intent.action.ACTION_POWER_CONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensDock(shadowOf(application).getNextStartedActivity());
        // A stopped service no longer listens.
        service.destroy();
        application.sendBroadcast(new Intent("android.intent.action.ACTION_POWER_CONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    // The power window: past midnight, within one day and within one hour; start minute counts, stop minute does not.
    @Test
    public void powerConnectOpensOnlyInsideStartWindow() throws Exception {
        // The service is started before the preferences are written, and they change between
        // connects, so the window must be read on each connect.
        startPowerService();
        preferences.edit().putBoolean("onpower", true).putString("timetostart", "1").putInt("chasstart", 22)
                .putInt("minstart", 30).putInt("chasstop", 8).putInt("minstop", 15).commit();
        // Window 22:30 to 08:15 crosses midnight. 22:30 opens and 22:29 does not (the start minute
        // counts), 00:05 and 08:14 open, 08:15 does not (the stop minute is excluded), and 12:00
        // is outside.
        assertNotNull(connectPowerAt(23, 0));
        assertNotNull(connectPowerAt(22, 30));
        assertNull(connectPowerAt(22, 29));
        assertNotNull(connectPowerAt(0, 5));
        assertNotNull(connectPowerAt(8, 14));
        assertNull(connectPowerAt(8, 15));
        assertNull(connectPowerAt(12, 0));
        // A same-day window of 09:20 to 17:30, with the same inclusive start and exclusive stop.
        preferences.edit().putInt("chasstart", 9).putInt("minstart", 20).putInt("chasstop", 17).putInt("minstop", 30).commit();
        assertNull(connectPowerAt(8, 50));
        assertNull(connectPowerAt(9, 19));
        assertNotNull(connectPowerAt(9, 20));
        assertNotNull(connectPowerAt(12, 0));
        assertNotNull(connectPowerAt(17, 29));
        assertNull(connectPowerAt(17, 30));
        assertNull(connectPowerAt(23, 0));
        // A window inside one hour, 14:10 to 14:40. 15:20 checks that the hour alone does not
        // decide.
        preferences.edit().putInt("chasstart", 14).putInt("minstart", 10).putInt("chasstop", 14).putInt("minstop", 40).commit();
        assertNull(connectPowerAt(14, 9));
        assertNotNull(connectPowerAt(14, 10));
        assertNotNull(connectPowerAt(14, 39));
        assertNull(connectPowerAt(14, 40));
        assertNull(connectPowerAt(15, 20));
    }

    // A timetostart other than "1" opens on every connect; onpower off opens nothing.
    @Test
    public void powerConnectWithoutWindowAlwaysOpensAndWithoutOnpowerNever() throws Exception {
        startPowerService();
        preferences.edit().putBoolean("onpower", true).putString("timetostart", "0").commit();
        assertOpensDock(connectPowerAt(12, 0));
        // With the key absent, the value is not "1", so the dock opens at any hour.
        preferences.edit().remove("timetostart").commit();
        assertNotNull(connectPowerAt(15, 0));
        preferences.edit().putBoolean("onpower", false).commit();
        assertNull(connectPowerAt(12, 0));
        preferences.edit().putString("timetostart", "1").commit();
        // 23:00 lies inside the default 22:00 to 08:00 window, yet nothing opens while onpower is
        // off.
        assertNull(connectPowerAt(23, 0));
    }

    // Guards jobs 11-13: screen and boot set a time not yet past (its own minute included) for today, else tomorrow; a fired alarm always for tomorrow.
    @Test
    public void alarmsChooseTodayOrTomorrow() throws Exception {
        preferences.edit().putBoolean("sleeptime", true).putBoolean("waketime", true).putInt("chassleep", 22)
                .putInt("minsleep", 30).putInt("chaswake", 22).putInt("minwake", 30).commit();
        // Each case is {hour, minute, 0 for today or 1 for tomorrow}. Sleep and wake are both
        // stored as 22:30, so all four codes share one expected time. 22:30 itself stays today,
        // while 22:31 moves to tomorrow.
        int[][] cases = {{21, 40, 0}, {22, 29, 0}, {22, 30, 0}, {22, 31, 1}, {23, 10, 1}, {23, 40, 1}, {10, 50, 0}};
        for (int[] time : cases) {
            String at = time[0] + ":" + time[1];
            // Built before the clock is set. The alarms are computed only in pause and stop, at
            // the case's time.
            ActivityController<SleepActivity> screen = Robolectric.buildActivity(SleepActivity.class).setup();
            setLocalTime(time[0], time[1]);
            screen.pause().stop();
            boot();
            for (int requestCode : new int[] {1, 3, 5, 7})
                assertEquals(at + " code " + requestCode, expectedSeconds(time[2], 22, 30), alarmSeconds(requestCode));
            // Firing happens at the case's time, so a follow-up alarm set for today would fail
            // even at 10:50.
            fire(alarm(5));
            fire(alarm(7));
            assertEquals(at, expectedSeconds(1, 22, 30), alarmSeconds(12));
            assertEquals(at, expectedSeconds(1, 22, 30), alarmSeconds(11));
        }
    }

    // BootReceiver's chaswake default: a boot at 10:00 with waketime on and no stored time wakes tomorrow at 05:00.
    @Test
    public void bootAtTenWithDefaultWakeTimeSetsTomorrowFive() throws Exception {
        preferences.edit().putBoolean("waketime", true).commit();
        // At 10:00, 05:00 has already passed, so the expected wake is tomorrow.
        setLocalTime(10, 0);
        boot();
        assertEquals(expectedSeconds(1, 5, 0), alarmSeconds(7));
    }

    // BatteryStartService's chasstop default: a connect at 06:30 lies inside the default 22:00-08:00 window.
    @Test
    public void powerConnectAtSixThirtyWithDefaultWindowOpensDock() throws Exception {
        startPowerService();
        preferences.edit().putBoolean("onpower", true).putString("timetostart", "1").commit();
        // With no stored start or stop, only the default window can contain 06:30.
        assertOpensDock(connectPowerAt(6, 30));
    }
}

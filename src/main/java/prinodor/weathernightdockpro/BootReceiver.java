/*
 * Handles a broadcast by setting again the alarms that send SleepReceiver a "timetosleep" of true
 * (sleep) or false (wake) at the hour and minute stored in preferences, then starts
 * BatteryStartService when "onpower" is set. The two PendingIntents use request codes 5 and 7, so
 * both alarms exist side by side, and each is cancelled before it is set, so an earlier alarm with
 * the same intent is replaced. A repeating daily alarm is used only below KitKat; newer versions
 * get one exact alarm. The intent's action is not checked.
 */
package prinodor.weathernightdockpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Builds a new formatter with the default locale on each call and formats the given epoch
     * millis in local time; it is used only for the log lines below.
     */
    public static String formatTime(long millis, String dataFormat) {
        SimpleDateFormat s = new SimpleDateFormat(dataFormat);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return s.format(cal.getTime());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            if (SP.getBoolean("sleeptime", false)) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent sleepIntent = new Intent(context, SleepReceiver.class);
                sleepIntent.putExtra("timetosleep", true);
                // The same class, extra and request code 5 are used on every run, so cancel below
                // matches the alarm set last time.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5, sleepIntent, 0);
                alarmManager.cancel(pendingIntent);
                Calendar c = Calendar.getInstance();
                // The current hour and minute are read before c is moved to the target time.
                int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
                int minuteOfHour = c.get(Calendar.MINUTE);
                c.set(Calendar.HOUR_OF_DAY, SP.getInt("chassleep", 23));
                c.set(Calendar.MINUTE, SP.getInt("minsleep", 0));
                c.set(Calendar.SECOND, 0);
                long alarmStartTime = c.getTimeInMillis();

                // Moves the alarm to tomorrow once today's time has passed, e.g. sleep at 23:00:
                // now 23:30 gives 23 >= 23 and 30 > 0, so tomorrow; now 22:30 matches neither
                // test, so today at 23:00. At exactly 23:00 neither test holds and the alarm is
                // set for the current minute.
                if ((hourOfDay >= SP.getInt("chassleep", 23) && minuteOfHour > SP.getInt("minsleep", 0))
                        || (hourOfDay > SP.getInt("chassleep", 23) && minuteOfHour <= SP.getInt("minsleep", 0))) {
                    // One calendar day later, so a clock change keeps the local time.
                    c.add(Calendar.DATE, 1);
                    alarmStartTime = c.getTimeInMillis();
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // Interval is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime, (1000 * 60 * 60 * 24), pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // setExactAndAllowWhileIdle lets the alarm fire while the device is in Doze.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmStartTime, pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmStartTime, pendingIntent);
                }
                Log.i("WNDBr", "Set API " + Build.VERSION.SDK_INT + " sleep time " + formatTime(alarmStartTime, "dd/MM/yyyy hh:mm:ss"));
            }
            // Same steps as the sleep alarm, with request code 7 and a default of 5:00.
            if (SP.getBoolean("waketime", false)) {
                AlarmManager alarmManager1 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent wakeIntent = new Intent(context, SleepReceiver.class);
                wakeIntent.putExtra("timetosleep", false);
                PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 7, wakeIntent, 0);
                alarmManager1.cancel(pendingIntent1);
                Calendar c1 = Calendar.getInstance();
                int hourOfDay1 = c1.get(Calendar.HOUR_OF_DAY);
                int minuteOfHour1 = c1.get(Calendar.MINUTE);
                c1.set(Calendar.HOUR_OF_DAY, SP.getInt("chaswake", 5));
                c1.set(Calendar.MINUTE, SP.getInt("minwake", 0));
                c1.set(Calendar.SECOND, 0);
                long alarmStartTime1 = c1.getTimeInMillis();

                // e.g. wake at 5:00 and now 6:15: 6 >= 5 and 15 > 0, so the alarm moves to
                // tomorrow at 5:00.
                if ((hourOfDay1 >= SP.getInt("chaswake", 5) && minuteOfHour1 > SP.getInt("minwake", 0))
                        || (hourOfDay1 > SP.getInt("chaswake", 5) && minuteOfHour1 <= SP.getInt("minwake", 0))) {
                    c1.add(Calendar.DATE, 1);
                    alarmStartTime1 = c1.getTimeInMillis();
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    alarmManager1.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime1, (1000 * 60 * 60 * 24), pendingIntent1);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager1.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmStartTime1, pendingIntent1);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager1.setExact(AlarmManager.RTC_WAKEUP, alarmStartTime1, pendingIntent1);
                }
                Log.i("WNDBr", "Set API " + Build.VERSION.SDK_INT + " wake time " + formatTime(alarmStartTime1, "dd/MM/yyyy hh:mm:ss"));
            }
        } catch (Throwable e) {
            // One try covers both alarms, so an exception while setting the sleep alarm skips the
            // wake alarm; the service start below still runs.
            Log.e("WND", e.getMessage());
        }
        final Intent serviceIntent = new Intent(context, BatteryStartService.class);
        if (SP.getBoolean("onpower", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                try {
                    // From Android O a background start needs startForegroundService;
                    // BatteryStartService calls startForeground in onCreate. The return then skips
                    // the plain startService call.
                    context.startForegroundService(serviceIntent);
                } catch (Throwable e) { Log.e("WND", "BatteryStartService not started", e); }
                return;
            }
            try {
                context.startService(serviceIntent);
            } catch (Throwable e) { Log.e("WND", "BatteryStartService not started", e); }
        }
    }
}

/*
 * Handles the sleep and wake alarms. A true "timetosleep" extra selects the sleep path, and false
 * or a missing extra selects the wake path. Each path first checks that its preference flag is
 * still on. Sleep sends a broadcast with the action string and a "finish" extra, and wake starts
 * WeatherServer with "autostart". On API 19 and above it then sets the same alarm for the next
 * day, because those alarms are one-shot.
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

public class SleepReceiver extends BroadcastReceiver {

	/**
	 * Same formatting as SleepActivity.formatTime; used only for the log lines.
	 */
	public static String formatTime( long timeinmillis, String format )
	{
		SimpleDateFormat sdf = new SimpleDateFormat( format );
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeinmillis);
		return sdf.format(c.getTime());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The flags are read fresh on each alarm. If the user turned a time off after scheduling,
		// the early returns below also skip rescheduling, so that alarm chain ends.
		Boolean waketime = prefs.getBoolean("waketime", false);
		Boolean sleeptime = prefs.getBoolean("sleeptime", false);

		if( intent.getBooleanExtra("timetosleep",false) == true )
		{
			if( sleeptime == false ) return;

			Intent myintent = new Intent();
			myintent.setAction("prinodor.weathernightdockpro.action");
			myintent.putExtra("finishaction", "finish");
			context.sendBroadcast(myintent);
			Log.i( "WNDsr", "Sleeping by receiver" );
			// Below API 19, SleepActivity set a daily repeating alarm, so no new alarm is needed.
			if( Build.VERSION.SDK_INT >= 19 )
			{
				AlarmManager alarmmanager;
				Intent intent2exec_sleeptime;
				PendingIntent pendingintent;
				alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				intent2exec_sleeptime = new Intent(context, SleepReceiver.class);
				intent2exec_sleeptime.putExtra("timetosleep", true);
				pendingintent = PendingIntent.getBroadcast(
						context, 12, intent2exec_sleeptime, 0);
				alarmmanager.cancel(pendingintent);
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("chassleep", 23));
				calendar.set(Calendar.MINUTE, prefs.getInt("minsleep", 0));
				calendar.set(Calendar.SECOND, 0);
				// This always adds a day, because the alarm fires at today's set time. Example:
				// firing at 23:00 on day D sets D+1 at 23:00:00, also across a clock change.
				calendar.add(Calendar.DATE, 1);
				long timetoalarm = calendar.getTimeInMillis();
				if (Build.VERSION.SDK_INT >= 23)
					alarmmanager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timetoalarm, pendingintent);
				else alarmmanager.setExact(AlarmManager.RTC_WAKEUP, timetoalarm, pendingintent);
				Log.i("WNDsr", "Set next sleep time " + formatTime(timetoalarm, "dd/MM/yyyy hh:mm:ss"));
			}
		}
		else
		{
			if( waketime == false ) return;

			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context.
			// CLEAR_TASK clears the existing task, so WeatherServer becomes its root.
			Intent i = new Intent(context, WeatherServer.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.putExtra("autostart", true);
			context.startActivity(i);
			Log.i( "WNDsr", "Waking by receiver" );
			// The same API 19 split as the sleep path: older versions already repeat daily.
			if( Build.VERSION.SDK_INT < 19 ) return;
			{
				AlarmManager alarmmanager;
				Intent intent2wake_up;
				PendingIntent pendingintent2;
				alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				intent2wake_up = new Intent(context, SleepReceiver.class);
				intent2wake_up.putExtra("timetosleep", false);
				pendingintent2 = PendingIntent.getBroadcast(
						context, 11, intent2wake_up, 0);
				alarmmanager.cancel(pendingintent2);
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("chaswake", 5));
				calendar.set(Calendar.MINUTE, prefs.getInt("minwake", 0));
				calendar.set(Calendar.SECOND, 0);
				calendar.add(Calendar.DATE, 1);
				long timetoalarm = calendar.getTimeInMillis();
				if (Build.VERSION.SDK_INT >= 23)
					alarmmanager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timetoalarm, pendingintent2);
				else alarmmanager.setExact(AlarmManager.RTC_WAKEUP, timetoalarm, pendingintent2);
				Log.i("WNDsr", "Set next wake time " + formatTime(timetoalarm, "dd/MM/yyyy hh:mm:ss"));
			}
		}
	}
}

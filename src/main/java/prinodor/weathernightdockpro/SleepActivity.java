/*
 * Lets the user set a nightly sleep time and a morning wake time, each with an on/off checkbox,
 * and schedules alarms for them. onCreate builds the screen in code, and each picker or checkbox
 * change is committed to the default SharedPreferences at once. onStop reads those saved values
 * back and sets an RTC_WAKEUP alarm that broadcasts to SleepReceiver for each enabled time. The
 * extra "timetosleep" tells the receiver which of the two alarms fired.
 */
package prinodor.weathernightdockpro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SleepActivity extends Activity {
	/**
	 * Formats in the default time zone and locale with the pattern the caller passes. Here it is
	 * used only for log lines.
	 */
	public static String formatTime( long timeinmillis, String format )
	{
		SimpleDateFormat sdf = new SimpleDateFormat( format );
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeinmillis);
		return sdf.format(c.getTime());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// show over the lock screen, dismiss the keyguard and keep the screen on
		try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); } catch (Throwable t) {}
		// Each flag gets its own try, so a failure on one still lets the others be added.
		try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); } catch (Throwable t) {}
		try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Throwable t) {}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		setTitle(getString(R.string.title_activity_sleep));

		LinearLayout mainlayout = new LinearLayout( this );
		FrameLayout outerframe = new FrameLayout( this );
		outerframe.setLayoutParams( new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT) );
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		parms.leftMargin=20; parms.rightMargin=20;
		parms.topMargin=20;	parms.bottomMargin=20;
		mainlayout.setLayoutParams(parms);
		mainlayout.setOrientation(LinearLayout.VERTICAL);

		final TimePicker timeSleep = new TimePicker( this );
		final TimePicker timeWakeup = new TimePicker( this );
		// Only a true "ampm" switches the pickers to 24-hour view; otherwise they keep their own
		// default.
		if( prefs.getBoolean("ampm",false) == true )
		{
			timeSleep.setIs24HourView(true);
			timeWakeup.setIs24HourView(true);
		}
		// The defaults 23:00 for sleep and 05:00 for wake are repeated in onStop and
		// SleepReceiver, and must match there.
		timeSleep.setCurrentHour( prefs.getInt("chassleep",23) );
		timeSleep.setCurrentMinute( prefs.getInt("minsleep",0) );
		timeSleep.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Each change is committed at once, so onStop and SleepReceiver always read the
				// latest picked time.
				prefs.edit().putInt("chassleep", hourOfDay).commit();
				prefs.edit().putInt("minsleep", minute).commit();
				timeSleep.clearFocus();
			}
		});
		LinearLayout.LayoutParams parms0 = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		parms0.leftMargin=20; parms0.rightMargin=20;
		parms0.topMargin=0; parms0.bottomMargin=20;
		timeSleep.setLayoutParams( parms0 );


		timeWakeup.setCurrentHour(prefs.getInt("chaswake",5) );
		timeWakeup.setCurrentMinute(prefs.getInt("minwake",0) );
		timeWakeup.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				prefs.edit().putInt("chaswake",hourOfDay).commit();
				prefs.edit().putInt("minwake",minute).commit();
				timeWakeup.clearFocus();
			}
		});
		timeWakeup.setLayoutParams( parms0 );


		CheckBox chbSleep = new CheckBox( this );
		chbSleep.setText( R.string.sleepchb );
		chbSleep.setLayoutParams( parms0 );
		CheckBox chbWake = new CheckBox( this );
		chbWake.setText( R.string.wakechb );
		chbWake.setLayoutParams( parms0 );
		// Checkbox states are set before the listeners below are attached, so this setup does not
		// fire them or rewrite the preferences.
		Boolean sleeptimeset = prefs.getBoolean("sleeptime", false);
		Boolean waketimeset = prefs.getBoolean("waketime", false);
		if( sleeptimeset ) {
			chbSleep.setChecked( true );
			timeSleep.setEnabled(true);
		} else {
			chbSleep.setChecked( false );
			timeSleep.setEnabled( false );
		}
		if( waketimeset ) {
			chbWake.setChecked( true );
			timeWakeup.setEnabled( true );
		} else {
			chbWake.setChecked( false );
			timeWakeup.setEnabled( false );
		}
		// The checkbox stores the on/off flag and enables or disables its picker to match.
		chbSleep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean( "sleeptime", isChecked ).commit();
				timeSleep.setEnabled( isChecked );
			}
		});
		chbWake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean( "waketime", isChecked ).commit();
				timeWakeup.setEnabled( isChecked );
			}
		});

		TextView tv1 = new TextView( this );
		tv1.setText( R.string.sleeptimestart );
		TextView tv2 = new TextView( this );
		tv2.setText( R.string.sleeptimeend );

		// The ScrollView lets both pickers be reached when they are taller than the screen.
		ScrollView sv = new ScrollView( this );
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
		sv.setLayoutParams(flp);

		mainlayout.addView( chbSleep );
		mainlayout.addView(tv1);
		mainlayout.addView( timeSleep );

		mainlayout.addView( chbWake );
		mainlayout.addView( tv2 );
		mainlayout.addView( timeWakeup );

		outerframe.addView(mainlayout);
		sv.addView( outerframe );
		setContentView( sv );
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Alarms are set here when the screen stops, from the saved values. When a checkbox is off its
	 * branch is skipped, so any alarm set earlier stays in place, and SleepReceiver ignores it by
	 * checking the flag again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if( prefs.getBoolean("sleeptime",false) ) {
			AlarmManager alarmmanager;
			Intent intent2exec_sleeptime;
			PendingIntent pendingintent;
			alarmmanager = (AlarmManager) getSystemService(ALARM_SERVICE);
			intent2exec_sleeptime = new Intent(this, SleepReceiver.class );
			intent2exec_sleeptime.putExtra("timetosleep",true);
			// Request code 1 keeps this PendingIntent apart from the wake one (3), because
			// PendingIntent matching ignores extras.
			pendingintent = PendingIntent.getBroadcast(
					getApplicationContext(), 1, intent2exec_sleeptime, 0);
			// Cancelling first removes any alarm set earlier with the same PendingIntent before
			// the new time is set.
			alarmmanager.cancel( pendingintent );
			Calendar calendar = Calendar.getInstance();
			// The current hour and minute are read before the calendar is moved to the chosen
			// time, because the check below compares against them.
			int hour_of_day = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			calendar.set(Calendar.HOUR_OF_DAY,prefs.getInt("chassleep",23) );
			calendar.set(Calendar.MINUTE,prefs.getInt("minsleep",0));
			calendar.set(Calendar.SECOND,0);
			// This is today's date at the chosen time, with seconds zeroed. Tomorrow is one
			// calendar day later, so a clock change keeps the chosen local time.
			long timetoalarm = calendar.getTimeInMillis();
			// the time has already passed today, so start tomorrow
			if( (hour_of_day >= prefs.getInt("chassleep",23) && minute > prefs.getInt("minsleep",0)) ||
					(hour_of_day > prefs.getInt("chassleep",23) && minute <= prefs.getInt("minsleep",0) ) ) {
				// Example with a 23:30 setting: at 23:45 the first clause holds (23>=23, 45>30),
				// so the alarm moves to tomorrow; at 22:10 neither clause holds, so today's 23:30
				// is kept.
				calendar.add(Calendar.DATE, 1);
				timetoalarm = calendar.getTimeInMillis();
			}
			// Below API 19 a daily repeating alarm is set. From API 19 the alarm is one-shot and
			// exact, and SleepReceiver sets the next day's alarm each time it fires.
			if( Build.VERSION.SDK_INT < 19 )
				alarmmanager.setRepeating(AlarmManager.RTC_WAKEUP, timetoalarm, AlarmManager.INTERVAL_DAY, pendingintent);
			else {
				// From API 23 the allow-while-idle variant lets the alarm fire while the device is
				// in Doze.
				if( Build.VERSION.SDK_INT >= 23 )
					alarmmanager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timetoalarm, pendingintent);
				else if( Build.VERSION.SDK_INT >= 19 )
					alarmmanager.setExact(AlarmManager.RTC_WAKEUP, timetoalarm, pendingintent);
			}
			Log.i("WNDs","Set API "+Build.VERSION.SDK_INT+" sleep time "+formatTime(timetoalarm,"dd/MM/yyyy hh:mm:ss"));
		}
		// Mirrors the sleep branch with the wake keys, default 05:00, request code 3 and
		// "timetosleep" false.
		if( prefs.getBoolean("waketime",false) ) {
			AlarmManager alarmmanager2;
			Intent intent2wake_up;
			PendingIntent pendingintent2;
			alarmmanager2 = (AlarmManager) getSystemService(ALARM_SERVICE);
			intent2wake_up = new Intent(this, SleepReceiver.class );
			intent2wake_up.putExtra("timetosleep",false);
			pendingintent2 = PendingIntent.getBroadcast(
					getApplicationContext(), 3, intent2wake_up, 0);
			alarmmanager2.cancel( pendingintent2 );
			Calendar calendar = Calendar.getInstance();
			int hour_of_day = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			calendar.set(Calendar.HOUR_OF_DAY,prefs.getInt("chaswake",5) );
			calendar.set(Calendar.MINUTE,prefs.getInt("minwake",0));
			calendar.set(Calendar.SECOND,0);
			long timetoalarm = calendar.getTimeInMillis();
			// the time has already passed today, so start tomorrow
			if( (hour_of_day >= prefs.getInt("chaswake",5) && minute > prefs.getInt("minwake",0)) ||
					(hour_of_day > prefs.getInt("chaswake",5) && minute <= prefs.getInt("minwake",0) ) ) {
				// Example with a 05:00 wake time at 22:00: the first clause fails (0>0 is false)
				// and the second holds (22>5, 0<=0), so the alarm is set for 05:00 tomorrow.
				calendar.add(Calendar.DATE, 1);
				timetoalarm = calendar.getTimeInMillis();
			}
			if( Build.VERSION.SDK_INT < 19 )
				alarmmanager2.setRepeating(AlarmManager.RTC_WAKEUP, timetoalarm, AlarmManager.INTERVAL_DAY, pendingintent2);
			else {
				if( Build.VERSION.SDK_INT >= 23 )
					alarmmanager2.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timetoalarm, pendingintent2);
				else if( Build.VERSION.SDK_INT >= 19 )
					alarmmanager2.setExact(AlarmManager.RTC_WAKEUP, timetoalarm, pendingintent2);
			}
			Log.i("WNDs","Set API "+Build.VERSION.SDK_INT+" wake time "+formatTime(timetoalarm,"dd/MM/yyyy hh:mm:ss"));
		}
	}
}

/*
 * Edits an optional daily time window: a start and stop time plus an on/off checkbox, all stored
 * in the default SharedPreferences. Each picker change is committed at once, under
 * "chasstart"/"minstart" and "chasstop"/"minstop". The on/off state is kept as the string "1" or
 * "0" under "timetostart". The checkbox shows or hides the pickers and their labels, and the apply
 * button only closes the screen, since everything is already saved. Nothing here schedules or
 * reads an alarm.
 */
package prinodor.weathernightdockpro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

public class TimerActivity extends Activity {

	/**
	 * Only finishes: the values were committed as they were changed.
	 */
	View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); } catch (Throwable t) {}
		// Passing the same bits as both value and mask sets those two flags and leaves the others
		// unchanged.
		try { getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Throwable t) {}


		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		setTitle(getString(R.string.timetostarttitle));

		LinearLayout mainlayout = new LinearLayout( this );
		FrameLayout outerframe = new FrameLayout( this );
		outerframe.setLayoutParams( new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT) );
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		parms.leftMargin=20; parms.rightMargin=20;
		parms.topMargin=20;	parms.bottomMargin=20;
		mainlayout.setLayoutParams(parms);
		mainlayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams parms0 = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		parms0.leftMargin=20; parms0.rightMargin=20;
		parms0.topMargin=0; parms0.bottomMargin=20;

		final TimePicker timeStart = new TimePicker( this );
		// Unlike SleepActivity, the stored value is passed straight in, so false explicitly sets
		// 12-hour view.
		Boolean ampm = prefs.getBoolean("ampm",false);
		timeStart.setIs24HourView( ampm );
		// Defaults are 22:00 for start and 08:00 for stop when nothing is stored.
		timeStart.setCurrentHour( prefs.getInt("chasstart",22) );
		timeStart.setCurrentMinute( prefs.getInt("minstart",0) );
		timeStart.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Hour and minute are two separate commits, one per key.
				prefs.edit().putInt("chasstart",hourOfDay).commit();
				prefs.edit().putInt("minstart",minute).commit();
			}
		});
		timeStart.setLayoutParams(parms0);

		final TimePicker timeStop = new TimePicker( this );
		timeStop.setIs24HourView( ampm );
		timeStop.setCurrentHour(prefs.getInt("chasstop",8) );
		timeStop.setCurrentMinute(prefs.getInt("minstop",0) );
		timeStop.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				prefs.edit().putInt("chasstop",hourOfDay).commit();
				prefs.edit().putInt("minstop",minute).commit();
			}
		});
		timeStop.setLayoutParams( parms0 );


		final TextView tv1 = new TextView( this );
		tv1.setText( R.string.timetobegin );
		final TextView tv2 = new TextView( this );
		tv2.setText( R.string.timetoend );

		CheckBox chbTimeEnable = new CheckBox( this );
		chbTimeEnable.setText( R.string.timetostartchb );
		chbTimeEnable.setLayoutParams( parms0 );
		// The flag is a string: a missing key reads as "0" (off), and any value other than "0"
		// counts as on.
		if( prefs.getString("timetostart","0").equals("0") )
		{
			chbTimeEnable.setChecked( false );
			// INVISIBLE keeps the views' space, so the layout does not shift when the checkbox
			// changes.
			timeStart.setVisibility(View.INVISIBLE);
			timeStop.setVisibility(View.INVISIBLE);
			tv1.setVisibility(View.INVISIBLE);
			tv2.setVisibility(View.INVISIBLE);
		}
		else
		{
			chbTimeEnable.setChecked( true );
			timeStart.setVisibility(View.VISIBLE);
			timeStop.setVisibility(View.VISIBLE);
			tv1.setVisibility(View.VISIBLE);
			tv2.setVisibility(View.VISIBLE);
		}
		// Attached after the initial setChecked, so setting up the screen does not rewrite
		// "timetostart".
		chbTimeEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if( isChecked ) {
					prefs.edit().putString("timetostart","1").commit();
					timeStart.setVisibility(View.VISIBLE);
					timeStop.setVisibility(View.VISIBLE);
					tv1.setVisibility(View.VISIBLE);
					tv2.setVisibility(View.VISIBLE);
				} else {
					prefs.edit().putString("timetostart","0").commit();
					timeStart.setVisibility(View.INVISIBLE);
					timeStop.setVisibility(View.INVISIBLE);
					tv1.setVisibility(View.INVISIBLE);
					tv2.setVisibility(View.INVISIBLE);
				}
			}
		});

		Button but1 = new Button( this );
		but1.setText( R.string.applybutton );
		but1.setOnClickListener( myOnClickListener );
		// The button reuses the outer params: full width with 20-pixel margins on all sides.
		but1.setLayoutParams( parms );

		// The ScrollView lets the two pickers and the button be reached on short screens.
		ScrollView sv = new ScrollView( this );
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
		sv.setLayoutParams(flp);

		mainlayout.addView( chbTimeEnable );
		mainlayout.addView( tv1 );
		mainlayout.addView( timeStart );
		mainlayout.addView( tv2 );
		mainlayout.addView( timeStop );
		mainlayout.addView( but1 );

		outerframe.addView(mainlayout);
		sv.addView( outerframe );
		setContentView( sv );
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}

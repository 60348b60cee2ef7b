package prinodor.weathernightdockpro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The dock screen, full screen on the background. It closes on the sleep broadcast from
 * SleepReceiver, shows the events that NLService relays and counts launches for RateActivity.
 */
public class FullscreenActivity extends Activity {

	TextView eventText;

	/**
	 * "finishaction" "finish" on the "prinodor.weathernightdockpro.action" broadcast closes the
	 * screen.
	 */
	BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("finish".equals(intent.getStringExtra("finishaction"))) finish();
		}
	};

	/**
	 * Calls and SMS are shown always, as NLService already checks "smscall"; Viber and WhatsApp
	 * only while "viberw" is on.
	 */
	BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getStringExtra("notification_event");
			if (event == null) return;
			if ((event.equals("viber") || event.equals("whatsapp"))
					&& !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("viberw", false)) return;
			eventText.setText(getString(R.string.newevent, event));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SettingsActivity sends "Exit me" to close the running screen before the app restarts.
		if (getIntent().getBooleanExtra("Exit me", false)) {
			finish();
			return;
		}
		try { requestWindowFeature(Window.FEATURE_NO_TITLE); } catch (Throwable t) {}
		try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); } catch (Throwable t) {}
		try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); } catch (Throwable t) {}
		try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Throwable t) {}

		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundResource(R.drawable.bg);

		eventText = new TextView(this);
		eventText.setTextColor(Color.parseColor("#C4FFC2"));
		eventText.setTextSize(30);
		layout.addView(eventText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		Button settings = new Button(this);
		settings.setText(R.string.settings);
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FullscreenActivity.this, SettingsActivity.class));
			}
		});
		layout.addView(settings, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		setContentView(layout);

		// RateActivity sets "DISABLED" or puts "LAUNCHES" back to 0.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int launches = prefs.getInt("LAUNCHES", 0) + 1;
		prefs.edit().putInt("LAUNCHES", launches).commit();
		if (launches >= 10 && !prefs.getBoolean("DISABLED", false))
			startActivity(new Intent(this, RateActivity.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(finishReceiver, new IntentFilter("prinodor.weathernightdockpro.action"));
		registerReceiver(notificationReceiver, new IntentFilter("prinodor.weathernightdockpro.NOTIFICATION"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(finishReceiver);
		unregisterReceiver(notificationReceiver);
	}
}

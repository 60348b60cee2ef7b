/*
 * Builds a brightness and dimming settings screen entirely in code and saves each choice to the
 * default SharedPreferences as soon as it changes. onCreate reads those preferences to build and
 * initialise the controls, then attaches listeners to the checkboxes, seek bars and time pickers.
 * Each listener commits its own key at once and updates the window brightness or the overlay
 * alpha, so the screen previews the setting live. Brightness goes to the window's screenBrightness
 * (0 to 1) and, when "brightswitch" is set, also to the system brightness setting on a 0 to 255
 * scale. The light sensor listener is registered while auto brightness is on, removed in onPause
 * and added again in onResume.
 */
package prinodor.weathernightdockpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * The activity itself listens to the main brightness seek bar; the dim seek bar gets its own
 * anonymous listener.
 */
public class BrightnessActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	private SensorManager sensorManager;
	/**
	 * Default ambient light sensor. It is registered with lightListener only while the "screen"
	 * (auto brightness) flag is on.
	 */
	Sensor lightSensor;
	private SeekBar brightnessSeekBar;
	private SeekBar dimSeekBar;
	/**
	 * Created in onCreate, so onPause and onResume depend on onCreate having run first, which the
	 * activity lifecycle guarantees.
	 */
	private SensorEventListener lightListener;

	/**
	 * The apply button only finishes the activity, because every control has already committed its
	 * value when it changed.
	 */
	View.OnClickListener finishListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets this screen appear above the lock screen. The empty catch keeps a window flag
		// failure from stopping setup.
		try {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} catch (Throwable t) {
		}
		// Using the same mask and value turns on only these two flags (dismiss keyguard, keep
		// screen on) and leaves other window flags unchanged.
		try {
			getWindow()
					.setFlags(
							WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
									| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
							WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
									| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Throwable t) {
		}
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// A full-screen black overlay whose alpha previews the extra dim level. It is added to the
		// frame after the controls, so it is drawn on top of them.
		FrameLayout dimLayout = new FrameLayout(this);
		dimLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		dimLayout.setBackgroundColor(Color.BLACK);
		dimLayout.setId(R.id.dLay);
		// The overlay is visible only when "adddimyes" is set. Its strength comes from "adddim",
		// default 0.1; otherwise it is fully transparent.
		Boolean dim = prefs.getBoolean("adddimyes", false);
		if (dim) {
			dimLayout.setAlpha(prefs.getFloat("adddim", 0.1f));
		} else {
			dimLayout.setAlpha(0.0f);
		}

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		lightSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_LIGHT);
		lightListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			// Maps the lux reading onto the range between the lowest and highest readings seen so
			// far, which are remembered across runs in "minlux" and "maxlux" (both default 100).
			// Each reading can widen that range before it is used.
			public void onSensorChanged(SensorEvent ev) {
				int bright;
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				float maxlux = prefs.getFloat("maxlux", 100f);
				if (ev.values[0] > maxlux) {
					maxlux = ev.values[0];
					prefs.edit().putFloat("maxlux", maxlux).commit();
				}
				// The stored maxlux keeps the raw peak, but the calculation caps it at 1000. After
				// a 5000 lux reading with minlux 40: (1000 - 40) / 960 = 1.0.
				if (maxlux > 1000) {
					maxlux = 1000;
				}
				float minlux = prefs.getFloat("minlux", 100f);
				if (ev.values[0] < minlux) {
					minlux = ev.values[0];
					prefs.edit().putFloat("minlux", minlux).commit();
				}

				Boolean autobr = prefs.getBoolean("screen", false);
				if (autobr) {
					// The reading is clipped to maxlux, and the divisor is at least 1, so equal
					// min and max cannot divide by zero. Example with min 40 and max 100: a 70 lux
					// reading gives (70 - 40) / 60 = 0.5.
					Float brightdec = (Math.min(ev.values[0], maxlux) - minlux) / Math.max(maxlux - minlux, 1f);
					try {
						WindowManager.LayoutParams lp = getWindow().getAttributes();
						// Results below 0.1, including a reading at minlux that gives 0, are
						// raised to a floor of 0.05 so the window never goes fully dark.
						if (brightdec < 0.1) {
							brightdec = 0.05f;
						}
						lp.screenBrightness = brightdec;
						getWindow().setAttributes(lp);
						// Scales to the 0 to 255 system range. 0.5 gives 127, and the 0.05 floor
						// is forced to 1 instead of (int) 12.75 = 12.
						bright = (int) (255 * brightdec);
						if (brightdec == 0.05f)
							bright = 1;
						Boolean brightswitch = prefs.getBoolean("brightswitch",
								false);
						// The system-wide setting is written only when "brightswitch" is set. The
						// inner catch swallows failures such as a missing write-settings
						// permission, so the window brightness still applies.
						if (brightswitch) {
							try {
								Settings.System.putInt(getContentResolver(),
										Settings.System.SCREEN_BRIGHTNESS, bright);
							} catch (Throwable t) {
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		};

		setTitle(getString(R.string.brightnessactivitytitle));
		LinearLayout mainll = new LinearLayout(this);

		// BACKGROUND LAYOUT
		FrameLayout layout = new FrameLayout(this);
		layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		LinearLayout.LayoutParams mainllparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, // int width
				LinearLayout.LayoutParams.MATCH_PARENT); // int height
		mainllparam.leftMargin = 20;
		mainllparam.rightMargin = 20;
		mainllparam.topMargin = 20;
		mainllparam.bottomMargin = 20;
		mainll.setLayoutParams(mainllparam);
		mainll.setOrientation(LinearLayout.VERTICAL);

		// A fixed sample clock in the app's bold font, used as a preview of how the dim overlay
		// looks over the time display.
		TextView time = new TextView(this);
		time.setText("10:30");
		time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 90);
		Typeface fontBold = Typeface.createFromAsset(getAssets(),
				"fonts/PTSansB.ttf");
		time.setTypeface(fontBold);
		time.setTextColor(Color.parseColor("#C4FFC2"));
		time.setGravity(Gravity.CENTER_HORIZONTAL);

		// Ten steps of 0.1 each. The stored float is multiplied by 10 to get the progress, so a
		// stored 0.001 restores as 0 and 0.7 restores as 7.
		brightnessSeekBar = new SeekBar(this);
		brightnessSeekBar.setMax(0);
		brightnessSeekBar.setMax(10);
		Float brightvalue = prefs.getFloat("brightness", 1);
		brightnessSeekBar.setProgress(Math.round(brightvalue * 10));
		// Unless default brightness is on, the stored brightness is applied as soon as the screen
		// opens. Values below 0.01 are sent to the system as 1 rather than 0.
		if (!prefs.getBoolean("defaultbr", false)) {
			int brighttemp;
			try {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = brightvalue;
				getWindow().setAttributes(lp);
				brighttemp = Math.round(255 * brightvalue);
				if (brightvalue < 0.01)
					brighttemp = 1;
				Boolean brightswitch = prefs
						.getBoolean("brightswitch", false);
				if (brightswitch) {
					try {
						Settings.System.putInt(getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS, brighttemp);
					} catch (Throwable t) {
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		// The listener is attached only after the first setProgress, so restoring the stored value
		// at startup does not call onProgressChanged.
		brightnessSeekBar.setOnSeekBarChangeListener(this);
		LinearLayout.LayoutParams brightsbparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, // int width
				LinearLayout.LayoutParams.WRAP_CONTENT); // int height
		brightsbparam.leftMargin = 20;
		brightsbparam.rightMargin = 20;
		brightsbparam.topMargin = 0;
		brightsbparam.bottomMargin = 20;
		brightnessSeekBar.setLayoutParams(brightsbparam);

		// Each time change commits both the hour and the minute. The defaults make night run from
		// 22:00 to 05:00.
		TimePicker nightStartPicker = new TimePicker(this);
		nightStartPicker.setCurrentHour(prefs.getInt("chasnight", 22));
		nightStartPicker.setCurrentMinute(prefs.getInt("minnight", 0));
		nightStartPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hr, int min) {
				prefs.edit().putInt("chasnight", hr).commit();
				prefs.edit().putInt("minnight", min).commit();
			}
		});
		nightStartPicker.setLayoutParams(brightsbparam);
		// A true "ampm" flag selects the 24-hour picker view.
		Boolean format = prefs.getBoolean("ampm", false);
		if (format) {
			nightStartPicker.setIs24HourView(true);
		} else {
			nightStartPicker.setIs24HourView(false);
		}

		TimePicker nightEndPicker = new TimePicker(this);
		nightEndPicker.setCurrentHour(prefs.getInt("chasday", 5));
		nightEndPicker.setCurrentMinute(prefs.getInt("minday", 0));
		nightEndPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hr, int min) {
				prefs.edit().putInt("chasday", hr).commit();
				prefs.edit().putInt("minday", min).commit();
			}
		});
		nightEndPicker.setLayoutParams(brightsbparam);
		if (format) {
			nightEndPicker.setIs24HourView(true);
		} else {
			nightEndPicker.setIs24HourView(false);
		}

		TextView nightStart = new TextView(this);
		nightStart.setText(R.string.nightstart);
		TextView nightEnd = new TextView(this);
		nightEnd.setText(R.string.nightend);

		// Sets up the initial auto brightness state. While the sensor drives brightness, the
		// manual seek bar is disabled so the two cannot compete.
		Boolean autobr = prefs.getBoolean("screen", false);
		final CheckBox autobrchb = new CheckBox(this);
		autobrchb.setText(R.string.lightchb);
		autobrchb.setLayoutParams(brightsbparam);
		if (autobr) {
			autobrchb.setChecked(true);
			brightnessSeekBar.setEnabled(false);
			sensorManager.registerListener(lightListener,
					lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			autobrchb.setChecked(false);
			brightnessSeekBar.setEnabled(true);
			try {
				sensorManager.unregisterListener(lightListener);
			} catch (Throwable t) {
			}
			// Manual mode re-reads the stored brightness and applies it to the seek bar, the
			// window and, if enabled, the system setting.
			Float value = prefs.getFloat("brightness", 1);
			brightnessSeekBar.setProgress(Math.round(value * 10));
			try {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = value;
				getWindow().setAttributes(lp);
				int bright = Math.round(255 * value);
				if (value < 0.01)
					bright = 1;
				Boolean brightswitch = prefs
						.getBoolean("brightswitch", false);
				if (brightswitch) {
					try {
						Settings.System.putInt(getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS, bright);
					} catch (Throwable t) {
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// Each checkbox listener calls scrollTo(0, 0) on this view to jump back to the top,
		// because controls above may appear or disappear.
		final ScrollView sv = new ScrollView(this);
		sv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		// Mirrors the initial setup: checking the box starts the sensor and locks the seek bar.
		// Unchecking it stops the sensor and restores the saved manual brightness.
		autobrchb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences.Editor editor = prefs.edit();
						if (isChecked == true) {
							editor.putBoolean("screen", true);
							brightnessSeekBar.setEnabled(false);
							sensorManager.registerListener(lightListener,
									lightSensor,
									SensorManager.SENSOR_DELAY_NORMAL);
						} else {
							editor.putBoolean("screen", false);
							brightnessSeekBar.setEnabled(true);
							try {
								sensorManager
										.unregisterListener(lightListener);
							} catch (Throwable t) {
							}
							Float value = prefs.getFloat("brightness", 1);
							brightnessSeekBar.setProgress(Math
									.round(value * 10));
							try {
								WindowManager.LayoutParams lp = getWindow()
										.getAttributes();
								lp.screenBrightness = value;
								getWindow().setAttributes(lp);
								int bright = Math.round(255 * value);
								if (value < 0.01)
									bright = 1;
								Boolean brightswitch = prefs
										.getBoolean("brightswitch",
												false);
								if (brightswitch) {
									try {
										Settings.System.putInt(
												getContentResolver(),
												Settings.System.SCREEN_BRIGHTNESS,
												bright);
									} catch (Throwable t) {
									}
								}
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
						// The "screen" flag is committed once, after either branch has run.
						editor.commit();
						sv.scrollTo(0, 0);
					}
				});

		// Progress 0 to 10 maps to overlay alpha in tenths. Example: progress 3 gives alpha 0.3
		// and stores "adddim" as 0.3.
		dimSeekBar = new SeekBar(this);
		dimSeekBar.setMax(1);
		dimSeekBar.setMax(10);
		Float dimvalue = prefs.getFloat("adddim", 0.1f);
		dimSeekBar.setProgress(Math.round(dimvalue * 10));
		dimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Float dim = (float) progress / 10;
				// Full progress is capped at 0.9 so the overlay never hides the screen completely.
				if (dim == 1)
					dim = 0.9f;
				prefs.edit().putFloat("adddim", dim).commit();
				dimLayout.setAlpha(dim);
			}
		});
		dimSeekBar.setLayoutParams(brightsbparam);

		final CheckBox dimchb = new CheckBox(this);
		dimchb.setText(R.string.DimTextYes);
		dimchb.setLayoutParams(brightsbparam);

		final CheckBox autodimchb = new CheckBox(this);
		autodimchb.setText(R.string.autodim);
		autodimchb.setLayoutParams(brightsbparam);
		autodimchb.setEnabled(false);

		// The dim checkbox decides whether the dim bar is enabled and whether the night time
		// pickers are shown. The auto-dim box can be used only while dimming is on.
		Boolean autodim = prefs.getBoolean("autodimyes", false);
		if (dim) {
			dimchb.setChecked(true);
			if (autodim) {
				autodimchb.setChecked(true);
				autodimchb.setEnabled(true);
			} else {
				autodimchb.setChecked(false);
				autodimchb.setEnabled(true);
			}
			dimSeekBar.setEnabled(true);
			nightStart.setVisibility(View.VISIBLE);
			nightStartPicker.setVisibility(View.VISIBLE);
			nightEnd.setVisibility(View.VISIBLE);
			nightEndPicker.setVisibility(View.VISIBLE);
		} else {
			dimchb.setChecked(false);
			autodimchb.setChecked(false);
			dimSeekBar.setEnabled(false);
			nightStart.setVisibility(View.INVISIBLE);
			nightStartPicker.setVisibility(View.INVISIBLE);
			nightEnd.setVisibility(View.INVISIBLE);
			nightEndPicker.setVisibility(View.INVISIBLE);
		}
		// While auto dim is on, the night start and end pickers stay visible but are disabled.
		if (autodim) {

			nightStart.setEnabled(false);
			nightStartPicker.setEnabled(false);
			nightEnd.setEnabled(false);
			nightEndPicker.setEnabled(false);

			autodimchb.setChecked(true);
		} else {
			autodimchb.setChecked(false);
		}

		// Turning dimming off also clears "autodimyes", unticks auto dim and makes the overlay
		// transparent. Turning it back on restores the saved alpha.
		dimchb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				if (isChecked == true) {
					editor.putBoolean("adddimyes", true);
					dimSeekBar.setEnabled(true);
					autodimchb.setEnabled(true);
					nightStart.setVisibility(View.VISIBLE);
					nightStartPicker.setVisibility(View.VISIBLE);
					nightEnd.setVisibility(View.VISIBLE);
					nightEndPicker.setVisibility(View.VISIBLE);
					Float dim = prefs.getFloat("adddim", 0.1f);
					dimLayout.setAlpha(dim);
				} else {
					editor.putBoolean("adddimyes", false);
					editor.putBoolean("autodimyes", false);
					dimSeekBar.setEnabled(false);
					autodimchb.setEnabled(false);
					autodimchb.setChecked(false);
					nightStart.setVisibility(View.INVISIBLE);
					nightStartPicker.setVisibility(View.INVISIBLE);
					nightEnd.setVisibility(View.INVISIBLE);
					nightEndPicker.setVisibility(View.INVISIBLE);
					dimLayout.setAlpha(0.0f);
				}
				editor.commit();
				sv.scrollTo(0, 0);
			}
		});

		autodimchb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences.Editor editor = prefs.edit();
						if (isChecked == true) {
							editor.putBoolean("autodimyes", true);
							nightStart.setEnabled(false);
							nightStartPicker.setEnabled(false);
							nightEnd.setEnabled(false);
							nightEndPicker.setEnabled(false);
						} else {
							editor.putBoolean("autodimyes", false);
							nightStart.setEnabled(true);
							nightStartPicker.setEnabled(true);
							nightEnd.setEnabled(true);
							nightEndPicker.setEnabled(true);
						}
						editor.commit();
						sv.scrollTo(0, 0);
					}
				});

		// Smart dim hides every manual dim control and clears the overlay. Unticking it brings the
		// controls back and shows the pickers only if "adddimyes" is still set.
		final CheckBox smartdimchb = new CheckBox(this);
		smartdimchb.setText(R.string.smartdimtextchb);
		smartdimchb.setLayoutParams(brightsbparam);
		Boolean smartdim = prefs.getBoolean("smartdim", false);
		smartdimchb.setChecked(smartdim);
		smartdimchb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						SharedPreferences.Editor editor = prefs.edit();
						if (isChecked == true) {
							editor.putBoolean("smartdim", true);
							dimchb.setVisibility(View.INVISIBLE);
							autodimchb.setVisibility(View.INVISIBLE);
							dimSeekBar.setVisibility(View.INVISIBLE);
							nightStart.setVisibility(View.INVISIBLE);
							nightStartPicker.setVisibility(View.INVISIBLE);
							nightEnd.setVisibility(View.INVISIBLE);
							nightEndPicker.setVisibility(View.INVISIBLE);
							dimLayout.setAlpha(0.0f);
						} else {
							editor.putBoolean("smartdim", false);
							dimchb.setVisibility(View.VISIBLE);
							autodimchb.setVisibility(View.VISIBLE);
							dimSeekBar.setVisibility(View.VISIBLE);
							if (prefs.getBoolean("adddimyes", false)) {
								dimSeekBar.setEnabled(true);
								nightStart.setVisibility(View.VISIBLE);
								nightStartPicker.setVisibility(View.VISIBLE);
								nightEnd.setVisibility(View.VISIBLE);
								nightEndPicker.setVisibility(View.VISIBLE);
								Float dim = prefs.getFloat("adddim", 0.1f);
								dimLayout.setAlpha(dim);
							} else {
								dimSeekBar.setEnabled(false);
								nightStart.setVisibility(View.INVISIBLE);
								nightStartPicker.setVisibility(View.INVISIBLE);
								nightEnd.setVisibility(View.INVISIBLE);
								nightEndPicker.setVisibility(View.INVISIBLE);
							}
						}
						editor.commit();
						sv.scrollTo(0, 0);
					}
				});

		// This runs after the dim setup, so an active smart dim overrides the visibility that the
		// dim state chose above.
		if (prefs.getBoolean("smartdim", false)) {
			dimchb.setVisibility(View.INVISIBLE);
			autodimchb.setVisibility(View.INVISIBLE);
			dimSeekBar.setVisibility(View.INVISIBLE);
			nightStart.setVisibility(View.INVISIBLE);
			nightStartPicker.setVisibility(View.INVISIBLE);
			nightEnd.setVisibility(View.INVISIBLE);
			nightEndPicker.setVisibility(View.INVISIBLE);
			dimLayout.setAlpha(0.0f);
		}

		// With default brightness on, every other brightness and dim control starts disabled.
		final CheckBox defbrchb = new CheckBox(this);
		defbrchb.setText(R.string.Defchb);
		defbrchb.setLayoutParams(brightsbparam);
		if (prefs.getBoolean("defaultbr", false)) {
			defbrchb.setChecked(true);
			autobrchb.setEnabled(false);
			smartdimchb.setEnabled(false);
			brightnessSeekBar.setEnabled(false);
			dimchb.setEnabled(false);
			autodimchb.setEnabled(false);
			dimSeekBar.setEnabled(false);
			nightStart.setEnabled(false);
			nightStartPicker.setEnabled(false);
			nightEnd.setEnabled(false);
			nightEndPicker.setEnabled(false);

		}

		// Checking the box forces "screen" and "smartdim" off and applies a fixed brightness of
		// 0.6 to the window and 200 to the system setting.
		defbrchb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == true) {
					prefs.edit().putBoolean("defaultbr", true).commit();
					autobrchb.setEnabled(false);
					smartdimchb.setEnabled(false);
					// These setChecked calls run the other boxes' listeners when their state
					// actually changes. The fixed 0.6 is set afterwards, so it replaces any
					// brightness those listeners applied.
					autobrchb.setChecked(false);
					smartdimchb.setChecked(false);
					prefs.edit().putBoolean("smartdim", false).commit();
					prefs.edit().putBoolean("screen", false).commit();
					brightnessSeekBar.setEnabled(false);
					dimchb.setEnabled(false);
					autodimchb.setEnabled(false);
					dimSeekBar.setEnabled(false);
					nightStart.setEnabled(false);
					nightStartPicker.setEnabled(false);
					nightEnd.setEnabled(false);
					nightEndPicker.setEnabled(false);
					try {
						sensorManager.unregisterListener(lightListener);
					} catch (Throwable t) {
					}
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.screenBrightness = 0.6f;
					getWindow().setAttributes(lp);
					Boolean brightswitch = prefs
							.getBoolean("brightswitch", false);
					if (brightswitch) {
						try {
							Settings.System.putInt(getContentResolver(),
									Settings.System.SCREEN_BRIGHTNESS, 200);
						} catch (Throwable t) {
						}
					}
				} else {
					// Unchecking restarts this activity with CLEAR_TOP. This rebuilds every
					// control from the saved preferences instead of re-enabling each one here.
					prefs.edit().putBoolean("defaultbr", false).commit();
					Intent i = new Intent();
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.setClass(BrightnessActivity.this,
							BrightnessActivity.class);
					startActivity(i);
				}
			}
		});

		Button ok = new Button(this);
		ok.setText(R.string.applybutton);
		ok.setOnClickListener(finishListener);
		ok.setLayoutParams(mainllparam);

		// The order in which views are added is their top-to-bottom order on screen.
		mainll.addView(time);
		mainll.addView(defbrchb);
		mainll.addView(autobrchb);
		mainll.addView(brightnessSeekBar);
		mainll.addView(smartdimchb);
		mainll.addView(dimchb);
		mainll.addView(autodimchb);
		mainll.addView(dimSeekBar);
		mainll.addView(nightStart);
		mainll.addView(nightStartPicker);
		mainll.addView(nightEnd);
		mainll.addView(nightEndPicker);
		mainll.addView(ok);
		layout.addView(mainll);
		// The overlay is added last so it draws over all the controls inside the frame.
		layout.addView(dimLayout);
		sv.addView(layout);
		setContentView(sv);
	}

	/**
	 * Stops sensor updates while the screen is not in front. onResume registers the listener again
	 * when needed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			sensorManager.unregisterListener(lightListener);
		} catch (Throwable t) {
		}
	}

	/**
	 * Turns progress into brightness in tenths, commits it to "brightness" and applies it at once.
	 * Example: progress 4 gives 0.4 for the window and 102 for the system.
	 */
	@Override
	public void onProgressChanged(SeekBar sb, int i, boolean fromUser) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor ed = prefs.edit();
		Float bright = i / (float) 10;
		// Progress 0 is stored as 0.001 instead of 0. The check below then sends 1 to the system
		// instead of round(0.255) = 0.
		if (bright == 0)
			bright = 0.001f;
		ed.putFloat("brightness", bright);
		ed.commit();
		int bright1 = 1;
		try {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = bright;
			getWindow().setAttributes(lp);
			bright1 = Math.round(255 * bright);
			if (bright < 0.01)
				bright1 = 1;
			Boolean brightswitch = prefs.getBoolean("brightswitch", false);
			if (brightswitch) {
				try {
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS, bright1);
				} catch (Throwable t) {
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Registers the sensor again when the "screen" flag is true or missing, unless default
	 * brightness is on.
	 */
	@Override
	public void onResume() {
		super.onResume();
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		Boolean autobr = prefs.getBoolean("screen", true);
		if (autobr) {
			if (!prefs.getBoolean("defaultbr", false)) {
				sensorManager.registerListener(lightListener, lightSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
}

/*
 * Builds, in code rather than from a layout resource, a screen for the beep time window. A
 * checkbox stored as "timetostartbeep" "1" or "0" shows or hides two time pickers, and their hours
 * are committed under "chasstartbeep" and "chasstopbeep" each time they change. The views nest as
 * ScrollView, then FrameLayout, then a vertical LinearLayout. Every change is already saved, so
 * the apply button only closes the screen.
 */
package prinodor.weathernightdockpro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

public class BeepTimerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Each flag call sits in its own try, so a failure leaves the screen usable without
            // that flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Throwable e) { }
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch (Throwable e) { }
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        setTitle(getString(R.string.timetobeeptitle));
        LinearLayout mainlayout = new LinearLayout(this);
        FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = 20; params.rightMargin = 20; params.topMargin = 20; params.bottomMargin = 20;
        mainlayout.setLayoutParams(params);
        mainlayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.leftMargin = 20; params2.rightMargin = 20; params2.topMargin = 0; params2.bottomMargin = 20;
        final TimePicker startTime = new TimePicker(this);
        // The stored "ampm" value goes straight into setIs24HourView, so true shows the 24-hour
        // view.
        Boolean ampm = SP.getBoolean("ampm",false);
        startTime.setIs24HourView(ampm);
        startTime.setCurrentHour(SP.getInt("chasstartbeep", 7));
        // Minutes always start at 0 and the listeners save only the hour, so any minute chosen is
        // not stored.
        startTime.setCurrentMinute(0);
        startTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                // commit writes synchronously on each change, so leaving the screen by any route
                // keeps the last hour picked.
                SP.edit().putInt("chasstartbeep", hourOfDay).commit();
            }
        });
        startTime.setLayoutParams(params2);

        final TimePicker stopTime = new TimePicker(this);
        stopTime.setIs24HourView(ampm);
        stopTime.setCurrentHour(SP.getInt("chasstopbeep", 21));
        stopTime.setCurrentMinute(0);
        stopTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                SP.edit().putInt("chasstopbeep", hourOfDay).commit();
            }
        });
        stopTime.setLayoutParams(params2);

        final TextView startTV = new TextView(this);
        startTV.setText(R.string.timetobegin);
        final TextView stopTV = new TextView(this);
        stopTV.setText(R.string.timetoend);

        final CheckBox cb = new CheckBox(this);
        cb.setText(R.string.timetostartbeepchb);
        cb.setLayoutParams(params2);
        // Any stored value other than "0" counts as enabled.
        if (SP.getString("timetostartbeep", "0").equals("0")) {
            // INVISIBLE rather than GONE keeps the pickers' space, so the layout does not shift
            // when the box is toggled.
            cb.setChecked(false); startTime.setVisibility(View.INVISIBLE); stopTime.setVisibility(View.INVISIBLE);
            startTV.setVisibility(View.INVISIBLE); stopTV.setVisibility(View.INVISIBLE);
        } else {
            cb.setChecked(true); startTime.setVisibility(View.VISIBLE); stopTime.setVisibility(View.VISIBLE);
            startTV.setVisibility(View.VISIBLE); stopTV.setVisibility(View.VISIBLE);
        }
        cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    SP.edit().putString("timetostartbeep", "1").commit();
                    startTime.setVisibility(View.VISIBLE);
                    stopTime.setVisibility(View.VISIBLE);
                    startTV.setVisibility(View.VISIBLE);
                    stopTV.setVisibility(View.VISIBLE);
                } else {
                    SP.edit().putString("timetostartbeep", "0").commit();
                    startTime.setVisibility(View.INVISIBLE);
                    stopTime.setVisibility(View.INVISIBLE);
                    startTV.setVisibility(View.INVISIBLE);
                    stopTV.setVisibility(View.INVISIBLE);
                }
            }
        });

        Button applybtn = new Button(this);
        applybtn.setText(R.string.applybutton);
        // finishListener is a field initialised when the activity object is built, so it is
        // already set when onCreate runs.
        applybtn.setOnClickListener(finishListener);
        // The button reuses params, the MATCH_PARENT layout params with 20-pixel margins that
        // mainlayout also uses.
        applybtn.setLayoutParams(params);

        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mainlayout.addView(cb);
        mainlayout.addView(startTV);
        mainlayout.addView(startTime);
        mainlayout.addView(stopTV);
        mainlayout.addView(stopTime);
        mainlayout.addView(applybtn);

        container.addView(mainlayout);
        scroll.addView(container);
        setContentView(scroll);
        // Walks each picker's internal child views and disables the NumberPicker at index 1 of the
        // inner layout; if the picker's view tree is shaped differently, the cast or index fails,
        // the catch swallows it and both pickers stay fully editable.
        try {
            ((NumberPicker) ((LinearLayout) ((LinearLayout) startTime.getChildAt(0)).getChildAt(0)).getChildAt(1)).setEnabled(false);
            ((NumberPicker) ((LinearLayout) ((LinearLayout) stopTime.getChildAt(0)).getChildAt(0)).getChildAt(1)).setEnabled(false);
        } catch (Throwable e) {}
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shared click handler that only closes the activity.
     */
    View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}

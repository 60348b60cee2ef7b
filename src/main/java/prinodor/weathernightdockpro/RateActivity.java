/*
 * Shows a screen asking the user to rate the app. It builds an image, a message and three buttons
 * in code, inside a scroll view. Each button writes one value to the default shared preferences
 * and then closes the screen: "DISABLED" set to true for the rate and never buttons, and
 * "LAUNCHES" reset to 0 for the remind-later button. The rate button also opens the app's store
 * page before closing.
 */
package prinodor.weathernightdockpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class RateActivity extends Activity {
    /**
     * Every button handler goes through this helper, so all three choices land in the same default
     * preferences file.
     */
    private static SharedPreferences getDefaultPrefs(Context C)
    {
        return PreferenceManager.getDefaultSharedPreferences(C);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each window flag sits in its own try block, and any Throwable is swallowed, so a failure
        // here cannot stop the dialog from being built.
        try
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Throwable t)
        {
        }
        // The mask equals the flags, so only the keyguard-dismiss and keep-screen-on bits are set
        // and the flag added just above is left alone.
        try
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable t)
        {
        }
        setTitle(getString(R.string.rate_title));

        LinearLayout l = new LinearLayout(this);
        // Root layout fills its parent with 10 px margins and padding on every side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        params.leftMargin = 10;
        params.rightMargin = 10;
        params.topMargin = 10;
        params.bottomMargin = 10;

        l.setLayoutParams(params);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(10, 10, 10, 10);

        TextView tv = new TextView(this);
        tv.setText(R.string.rate_message);
        tv.setGravity(Gravity.CENTER);
        // [left][top][right][bottom]
        tv.setPadding(40, 0, 40, 10);

        // button for positive response
        Button positiveButton = new Button(this);
        positiveButton.setText(R.string.rate_positive);
        // The preference is committed synchronously before any activity starts, so the choice is
        // stored even if opening the store fails.
        positiveButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Avoid being asked again
                getDefaultPrefs(getApplicationContext()).edit().putBoolean("DISABLED", true).commit();
                // Tries the market: URI first. If starting it throws, for example because no
                // activity handles that scheme, it opens the same package page through the https
                // URL.
                try
                {
                    // Open Play Store
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (Throwable t)
                {
                    // Fallback in case Play Store isn't installed
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }

                // Closes the prompt after the store intent has been sent.
                finish();
            }
        });

        // This single LayoutParams object is later passed to all three buttons, so changing its
        // margins here changes the margins of every button.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 40;
        params.rightMargin = 40;
        params.topMargin = 5;
        params.bottomMargin = 5;
        positiveButton.setLayoutParams(params);
        positiveButton.setPadding(40, 10, 40, 10);

        // Layout image to given width and height
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;

        ImageView iv = new ImageView(this);
        LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imgparams.leftMargin = 40;
        imgparams.rightMargin = 40;
        imgparams.topMargin = 0;
        imgparams.bottomMargin = 0;

        // The image box is sized from the shorter screen side with a fixed width-to-height ratio
        // of 3.16. In portrait at 1080 px wide, width = 900 and height = round(900/3.16) = 285. In
        // landscape at 1080 px high, width = 820 and height = round(820/3.16) = 259.
        if (width > height)
        {
            imgparams.width = height-260;
            imgparams.height = (int)Math.round((double)(height-260)/3.16);
        } else
        {
            imgparams.width = width-180;
            imgparams.height = (int)Math.round((double)(width-180)/3.16);
        }

        // FIT_XY stretches the drawable to exactly the box computed above, so the ratio 3.16 alone
        // decides the image's proportions.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setImageResource(R.drawable.rate);
        iv.setLayoutParams(imgparams);
        iv.setPadding(40, 10, 40, 10);

        // Button for negative response
        Button remindLaterButton = new Button(this);
        remindLaterButton.setText(R.string.rate_remind_later);
        // Gray background
        remindLaterButton.setBackgroundColor(Color.DKGRAY);
        // Resets only "LAUNCHES" and leaves "DISABLED" unchanged.
        remindLaterButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Reset launch counter
                getDefaultPrefs(getApplicationContext()).edit().putInt("LAUNCHES", 0).commit();
                finish();
            }
        });
        remindLaterButton.setLayoutParams(params);
        remindLaterButton.setPadding(40, 10, 40, 10);

        // Button for negative response
        Button neverButton = new Button(this);
        neverButton.setText(R.string.rate_never);
        // Gray background
        neverButton.setBackgroundColor(Color.DKGRAY);
        // Stores the same flag as the rate button but opens nothing.
        neverButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Avoid being asked again
                getDefaultPrefs(getApplicationContext()).edit().putBoolean("DISABLED", true).commit();
                finish();
            }
        });
        neverButton.setLayoutParams(params);
        neverButton.setPadding(40, 10, 40, 10);

        // A ScrollView holds exactly one child, so everything is first placed in the vertical
        // layout. This lets the content scroll on short or landscape screens.
        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // The order of these calls is the on-screen order, from top to bottom.
        l.addView(iv);
        l.addView(tv);
        l.addView(positiveButton);
        l.addView(remindLaterButton);
        l.addView(neverButton);

        scroll.addView(l);

        setContentView(scroll);
    }
}

/*
 * Builds an about screen entirely in code: a scrollable vertical column holding the about text
 * with clickable web and email links, a checkbox, and an editable text field. The checkbox and the
 * field share two default shared preferences, "ownkey" (a boolean) and "ownkeytext" (a string).
 * The checkbox writes "ownkey" and enables or disables the field. The field writes its full text
 * to "ownkeytext" on every edit.
 */
package prinodor.weathernightdockpro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AboutActivity extends Activity {

    /**
     * Kept as a field so the checkbox listener can reach it later and toggle whether it can be
     * edited.
     */
    public EditText ownKeyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this screen show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.setTitle(getString(R.string.aboutactivitytitle));

        LinearLayout linearLayout = new LinearLayout(this);
        // This one params object, with margins of 20 pixels (not density-independent units) on
        // left, right and bottom and none on top, is reused for the column and its three children.
        LinearLayout.LayoutParams linearLayoutButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutButtonLayoutParams.leftMargin = 20;
        linearLayoutButtonLayoutParams.rightMargin = 20;
        linearLayoutButtonLayoutParams.topMargin = 0;
        linearLayoutButtonLayoutParams.bottomMargin = 20;
        linearLayout.setLayoutParams(linearLayoutButtonLayoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView aboutText = new TextView(this);
        aboutText.setText(R.string.abouttext);
        Linkify.addLinks(aboutText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        aboutText.setPadding(20,20,20,20);

        ScrollView scrollView = new ScrollView(this);
        FrameLayout.LayoutParams scrollViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(scrollViewLayoutParams);

        ownKeyText = new EditText(this);
        // Starts editable only when "ownkey" is stored as true; with no stored value it is false,
        // so the field starts disabled.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("ownkey", false)) {
            ownKeyText.setEnabled(true);
        } else {
            ownKeyText.setEnabled(false);
        }
        // Shows the stored "ownkeytext", or "ownKey" when nothing is stored; this runs before the
        // watcher is attached, so loading the text writes nothing back.
        ownKeyText.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ownkeytext", "ownKey"));
        ownKeyText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Saves the whole text synchronously after every single change, so the stored
                // value always matches the field.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("ownkeytext", String.valueOf(ownKeyText.getText())).commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        CheckBox ownKeyCheckBox = new CheckBox(this);
        // Reads the same "ownkey" value as the field above, so the checkbox and the field start
        // out agreeing.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("ownkey", false)){
            ownKeyCheckBox.setChecked(true);
        } else {
            ownKeyCheckBox.setChecked(false);
        }
        ownKeyCheckBox.setText(R.string.ownkey);
        // Attached after the initial setChecked, so setting the starting state does not write the
        // preference.
        ownKeyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor;
                boolean enabled;
                if (isChecked){
                    editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    enabled = true;
                } else {
                    editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    enabled = false;
                }
                // Saves synchronously, then updates the field in the next step so its enabled
                // state follows the checkbox.
                editor.putBoolean("ownkey", enabled).commit();
                ownKeyText.setEnabled(enabled);
            }
        });

        aboutText.setLayoutParams(linearLayoutButtonLayoutParams);
        ownKeyCheckBox.setLayoutParams(linearLayoutButtonLayoutParams);
        ownKeyText.setLayoutParams(linearLayoutButtonLayoutParams);

        linearLayout.addView(aboutText);
        linearLayout.addView(ownKeyCheckBox);
        linearLayout.addView(ownKeyText);

        // A ScrollView takes a single child, so the column wraps the three views and the whole
        // column scrolls.
        scrollView.addView(linearLayout);

        this.setContentView(scrollView);
    }
}

/*
 * Lets the user pick an app from a searchable list of installed apps for one of two roles, chosen
 * by the "key" extra: "callapp", which is also used when the intent has no extras, or "smsapp".
 * Before the list loads, the system's current default dialer or SMS package is looked up and, when
 * found, written to preferences under the mode key. A background task scans and sorts every
 * installed app, then on the UI thread installs the adapter and a text watcher that rebuilds the
 * list on each keystroke. Each list entry records whether its package equals the stored value for
 * the current mode. When the call-mode screen stops, it finishes and starts itself again in SMS
 * mode, chaining the two choices.
 */
package prinodor.weathernightdockpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SMSCallActivity extends Activity {
    private EditText searchInput;
    private ListView appList;
    private SmsAppAdapter smsAdapter;
    private Comparator<AppInfo> labelComparator;
    private CallAppAdapter callAdapter;
    /**
     * Holds "callapp" or "smsapp". It is also used as the preference key under which the chosen
     * package is stored and read.
     */
    String mode;
    /**
     * Set at the start of onCreate. It must be set before anything calls isStoredPackage.
     */
    SharedPreferences prefs;

    /**
     * Reads the package stored for the current mode. When nothing is stored, the default "0" is
     * compared instead.
     */
    private Boolean isStoredPackage(String packageName)
    {
        return prefs.getString(mode, "0").equals(packageName);
    }

    /**
     * Matches case-insensitively on either the app label or the package name, after upper-casing
     * both sides with the default locale. For example, "mes" matches a label "Messages" because
     * "MESSAGES" contains "MES". An empty query matches every installed app.
     */
    private ArrayList<AppInfo> findMatchingApps(CharSequence cs) throws PackageManager.NameNotFoundException {
        ArrayList<AppInfo> result = new ArrayList<AppInfo>();
        PackageManager pm = getPackageManager();

        for (ApplicationInfo mApplication : pm.getInstalledApplications(PackageManager.GET_META_DATA))
        {
            if (pm.getApplicationLabel(mApplication).toString().toUpperCase(Locale.getDefault())
                    .contains(cs.toString().toUpperCase(Locale.getDefault())) ||
                    mApplication.packageName.toUpperCase(Locale.getDefault()).contains
                            (cs.toString().toUpperCase(Locale.getDefault())))
            {
                // Can throw NameNotFoundException, which is passed on to the caller. Both load
                // tasks catch it and show the error toast.
                Drawable icon = pm.getApplicationIcon(mApplication.packageName);
                AppInfo app = new AppInfo(pm.getApplicationLabel(mApplication).toString(), mApplication.packageName, icon, isStoredPackage(mApplication.packageName));
                // Only apps whose label is non-null are added to the result.
                if (pm.getApplicationLabel(mApplication) != null) {
                    result.add(app);
                }
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        try
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Throwable t)
        {
        }

        try
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } catch (Throwable t)
        {
        }

        try
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable t)
        {
        }

        // Maps the preference values "1" to "5" onto cases 0 to 4, in the order user, portrait,
        // landscape, reverse portrait and reverse landscape. Any other value leaves -1, and no
        // orientation is requested.
        int orientation = -1;
        switch (prefs.getString("screenorientation", "1"))
        {
            case "1":
                orientation = 0;
                break;
            case "2":
                orientation = 1;
                break;
            case "3":
                orientation = 2;
                break;
            case "4":
                orientation = 3;
                break;
            case "5":
                orientation = 4;
                break;
        }
        switch (orientation)
        {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 3:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case 4:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }

        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_callsmsapp);

        Bundle extras = getIntent().getExtras();
        mode = "0";
        // With extras present, the mode is taken from the "key" extra. Without extras, it defaults
        // to call mode.
        if (extras != null) {
            mode = extras.getString("key");
        } else {
            mode = "callapp";
        }

        TextView tv1 = (TextView) findViewById(R.id.textViewTitle);
        TextView tv2 = (TextView) findViewById(R.id.textViewTitle2);
        // Titles and image follow the mode, and so does the default-app lookup below.
        if (mode.equals("smsapp")) {
            tv1.setText(getString(R.string.smstitle));
            tv2.setText(getString(R.string.smstitle));
            ImageView iv = (ImageView) findViewById(R.id.imageViewOreo);
            iv.setImageResource(R.drawable.smsapp);

            // SMS function
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                // Get default app for Android 4.4 and newer
                final String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
                // The preference is written only when a default is known, so an earlier stored
                // choice survives otherwise.
                if (defaultSmsApp != null) {
                    prefs.edit().putString("smsapp", defaultSmsApp).commit();
                }
            } else {
                // Get default app under Android 4.4
                String defaultSmsApp = Settings.Secure.getString(getApplicationContext().getContentResolver(), "sms_default_application");
                // Before API 19, a package only counts when its launch intent resolves to an
                // activity. Each null along the chain skips the write.
                PackageManager pm = getApplicationContext().getPackageManager();
                Intent intent = defaultSmsApp == null ? null : pm.getLaunchIntentForPackage(defaultSmsApp);
                ResolveInfo resolveInfo = intent == null ? null : pm.resolveActivity(intent, 0);
                String packageName = resolveInfo == null ? null : resolveInfo.activityInfo.packageName;
                if (packageName != null) {
                    prefs.edit().putString("smsapp", packageName).commit();
                }
            }
        } else {
            tv1.setText(getString(R.string.calltitle));
            tv2.setText(getString(R.string.calltitle));
            ImageView iv = (ImageView) findViewById(R.id.imageViewOreo);
            iv.setImageResource(R.drawable.callapp);

            // Get default call app
            final Intent tmpintent = new Intent(Intent.ACTION_DIAL);
            // This resolves whatever handles a dial intent and stores its package as the call app
            // before the list loads. With several dialers and no default, the system chooser
            // ("android") answers, and the stored choice is kept.
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(tmpintent, 0);
            // No dialer may be installed, e.g. on tablets
            if (resolveInfo != null && !"android".equals(resolveInfo.activityInfo.packageName)) {
                String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
                if (packageName != null) {
                    prefs.edit().putString("callapp", packageName).commit();
                }
            }
        }

        // These views come from R.layout.activity_callsmsapp, so this must run after
        // setContentView.
        appList = (ListView) findViewById(R.id.listV);
        searchInput = (EditText) findViewById(R.id.inputSearch);
        searchInput.clearFocus();

        TextView tv = (TextView) findViewById(R.id.textViewAbout);
        // The loading text stays until a load task succeeds and replaces it.
        tv.setText(getString(R.string.loading));
        Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

        // Comparator, which use for sorting the app names alphabetically
        labelComparator = new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                // String.compareTo is case-sensitive, so upper-case labels sort before lower-case
                // ones. For example, "Zebra" comes before "apple".
                return a.getName().compareTo(b.getName());
            }
        };

        // Only one task runs, chosen by mode. Both are started with no arguments.
        if (mode.equals("smsapp")) {
            new SmsAppLoadTask().execute();
        } else {
            new CallAppLoadTask().execute();
        }
    }

    /**
     * Scans installed apps off the UI thread and hands the SMS adapter to onPostExecute.
     */
    public class SmsAppLoadTask extends AsyncTask<String, Void, SmsAppAdapter> {
        String param;

        @Override
        protected SmsAppAdapter doInBackground(String... arg)
        {
            for(String s: arg){
                param = s;
            }
            // Any Throwable, including a missing icon, turns into a null result, which
            // onPostExecute reports with a toast.
            try
            {
                // Get all installed apps
                ArrayList<AppInfo> matchingApps = findMatchingApps("");
                Collections.sort(matchingApps, labelComparator);
                // The adapter is also kept in the field. onPostExecute installs that field rather
                // than its argument.
                smsAdapter = new SmsAppAdapter(getApplicationContext(), matchingApps);

                return smsAdapter;
            } catch (Throwable t)
            {
                return null;
            }
        }

        protected void onPostExecute(SmsAppAdapter aadapter)
        {
            // A null adapter means the scan failed. The error toast is shown, and no search
            // watcher is attached.
            if (aadapter != null)
            {
                // Set adapter
                appList.setAdapter(smsAdapter);
                TextView tv = (TextView) findViewById(R.id.textViewAbout);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
                // Collapses the about text to zero height once the list is available.
                params.height = 0;
                tv.setLayoutParams(params);
                tv.setText(getString(R.string.abouttext));
                Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

                // Enable filtering when writing through keyboard
                searchInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1,
                                                  int arg2, int arg3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                              int arg3) {
                        // Abort if error occurs
                        try
                        {
                            // Filter and sort list according to input
                            ArrayList<AppInfo> matchingApps = findMatchingApps(cs);
                            // Each keystroke rescans all installed apps inside the text callback
                            // and replaces the adapter with a fresh filtered one.
                            Collections.sort(matchingApps, labelComparator);
                            SmsAppAdapter tempAdapter = new SmsAppAdapter(getApplicationContext(), matchingApps);
                            tempAdapter.sort(labelComparator);
                            appList.setAdapter(tempAdapter);
                        } catch (Throwable t)
                        {
                            // On failure the list keeps its previous adapter and only a toast
                            // appears.
                            Toast.makeText(getApplicationContext(), R.string.ErrorText,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else
            {
                Toast.makeText(getApplicationContext(), R.string.ErrorText,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same flow as SmsAppLoadTask, but it builds a CallAppAdapter and stores it in callAdapter.
     */
    public class CallAppLoadTask extends AsyncTask<String, Void, CallAppAdapter> {
        String param;

        @Override
        protected CallAppAdapter doInBackground(String... arg)
        {
            for(String s: arg){
                param = s;
            }
            try
            {
                // Get all installed apps
                ArrayList<AppInfo> matchingApps = findMatchingApps("");
                // Sorted by label with the same case-sensitive comparator as the SMS list.
                Collections.sort(matchingApps, labelComparator);
                callAdapter = new CallAppAdapter(getApplicationContext(), matchingApps);

                return callAdapter;
            } catch (Throwable t)
            {
                return null;
            }
        }

        protected void onPostExecute(CallAppAdapter aadapter)
        {
            if (aadapter != null)
            {
                // Set adapter
                appList.setAdapter(callAdapter);
                TextView tv = (TextView) findViewById(R.id.textViewAbout);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
                // Same zero-height collapse of the about text as in SMS mode.
                params.height = 0;
                tv.setLayoutParams(params);
                tv.setText(getString(R.string.abouttext));
                Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

                // Enable filtering when writing through keyboard
                searchInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1,
                                                  int arg2, int arg3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                              int arg3) {
                        // Abort if error occurs
                        try
                        {
                            // Filter and sort list according to input
                            ArrayList<AppInfo> matchingApps = findMatchingApps(cs);
                            Collections.sort(matchingApps, labelComparator);
                            CallAppAdapter tempAdapter = new CallAppAdapter(getApplicationContext(), matchingApps);
                            // A second sort, with the same comparator, is applied to the adapter's
                            // own contents.
                            tempAdapter.sort(labelComparator);
                            appList.setAdapter(tempAdapter);
                        } catch (Throwable t)
                        {
                            Toast.makeText(getApplicationContext(), R.string.ErrorText,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else
            {
                Toast.makeText(getApplicationContext(), R.string.ErrorText,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The screen finishes whenever it stops, for example when the user leaves it, so it does not
     * stay in the back stack.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        finish();

        // Only call mode restarts the screen. The new instance runs in SMS mode and finishes on
        // its own stop without starting anything, so the chain ends after two screens.
        if (mode.equals("callapp")) {
            // After the call app, continue with the SMS app selection
            Intent intent = new Intent(this, SMSCallActivity.class);
            Bundle b = new Bundle();
            b.putString("key", "smsapp");
            intent.putExtras(b);
            // CLEAR_TOP clears any activities above an existing instance of this screen in the
            // task before the SMS-mode intent is delivered.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}

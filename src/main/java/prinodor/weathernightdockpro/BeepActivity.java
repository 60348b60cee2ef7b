/*
 * Lets the user choose a notification sound with the system ringtone picker and stores the picked
 * URI string under "gongsound". On Android M and later onCreate first asks for read-storage
 * permission and stops there until it is granted. With permission, it sets window flags to show
 * over the lock screen and wake the screen, then launches the picker, preselecting the stored
 * sound unless it is the "Standart" default. onActivityResult saves the result or shows the
 * nosound toast, then closes the activity.
 */
package prinodor.weathernightdockpro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

public class BeepActivity extends Activity{
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 567) {  // Matches request code 567, given when the picker was started
            try {
                if (resultCode == RESULT_OK) {
                    // A cancelled picker and a null URI both leave "gongsound" unchanged and show
                    // the same nosound toast.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("gongsound", uri.toString()).commit();
                    } else
                    {
                        Toast.makeText(getApplicationContext(),R.string.nosound,Toast.LENGTH_SHORT).show();
                    }
                } else
                {
                    Toast.makeText(getApplicationContext(),R.string.nosound,Toast.LENGTH_SHORT).show();
                }
                // finish is reached only when nothing above threw; after an exception the activity
                // stays open behind the error toast.
                finish();

            } catch (Throwable e) {
                Toast.makeText(getApplicationContext(), "2131558694\n"+ e.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("WNDBeep",e.getMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Until read-storage permission is granted, onCreate stops here and the picker is not
        // shown; onRequestPermissionsResult starts the screen again once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 155 is the one onRequestPermissionsResult checks for.
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 155);
                return;
            }

        try {
            // Each window flag is set in its own try, so one failing does not stop the others.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } catch (Throwable e) { }
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Throwable e) { }
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable e) { }
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } catch (Throwable e) { }
        try {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            // "Standart" is the stored default; with it the picker opens with no existing sound
            // preselected.
            if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("gongsound", "Standart").equals("Standart")) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("gongsound", "Standart")));
            }
            startActivityForResult(intent, 567);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 155 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // recreate runs onCreate again, which now passes the permission check and opens the
            // picker; a denial leaves the activity open with no picker.
            recreate();
        }
    }
}

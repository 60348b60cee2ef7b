/*
 * Robolectric tests for the app-picker screen, SMSCallActivity, and the image-folder picker,
 * SlideshowActivity. They run against packages installed in the shadow PackageManager and a fake
 * provider registered under the "media" authority. setUp runs the list-loading background work
 * synchronously. open then idles the main looper so the posted result fills the list before any
 * check. The helpers read rows by asking the adapter for each row view and match labels to
 * positions. A row counts as chosen only when its title is green and its radio button is checked,
 * and isMarked asserts that these two always agree.
 */
package prinodor.weathernightdockpro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppAndFolderPickerTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Default preferences start with no callapp, smsapp or slideshow keys, and several tests
        // assert on exactly that with contains.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Run the list-loading AsyncTask's background part at once; onPostExecute still goes through the looper.
        ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Sorted by label the apps run Alpha, Beta, Zeta. Sorted by package name (com., net.,
        // org.) they run Zeta, Alpha, Beta. So a label-sorted list cannot pass by accident. A null
        // label skips installing and only gives the app's own package an icon.
        for (String[] app : new String[][] {{"com.zeta.dialer", "Zeta Phone"}, {"org.beta.talk", "Beta Call"},
                {"net.alpha.sms", "Alpha Messages"}, {"prinodor.weathernightdockpro", null}}) {
            if (app[1] != null) {
                PackageInfo info = new PackageInfo();
                info.packageName = app[0];
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = app[0];
                // A nonLocalizedLabel is returned by loadLabel as it is, with no string resource
                // needed.
                info.applicationInfo.nonLocalizedLabel = new SpannableString(app[1]);
                packages.installPackage(info);
            }
            // Robolectric only finds icons it was given; the list needs every app's icon.
            packages.setApplicationIcon(app[0], new ColorDrawable(Color.BLUE));
        }
    }

    private <T extends android.app.Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // The loader's onPostExecute is posted to the main looper. Without this idle the list
        // would still be empty.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private View row(android.app.Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Builds the row through the adapter, so this works whether or not the ListView has laid
        // out its children.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Entry i is the text of adapter position i. The same list with a different textId gives
     * labels or package names.
     */
    private List<String> texts(android.app.Activity activity, int listId, int textId) {
        List<String> result = new ArrayList<>();
        ListView list = activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            result.add(((TextView) row(activity, listId, i).findViewById(textId)).getText().toString());
        }
        return result;
    }

    private void tapApp(android.app.Activity activity, String label) {
        // Fails inside getView if the label is missing, since indexOf then gives −1.
        int position = texts(activity, R.id.listV, R.id.title).indexOf(label);
        row(activity, R.id.listV, position).findViewById(R.id.checkBox).performClick();
    }

    private boolean isMarked(android.app.Activity activity, String label) {
        View row = row(activity, R.id.listV, texts(activity, R.id.listV, R.id.title).indexOf(label));
        boolean green = ((TextView) row.findViewById(R.id.title)).getCurrentTextColor() == Color.GREEN;
        assertEquals(green, ((RadioButton) row.findViewById(R.id.checkBox)).isChecked());
        return green;
    }

    // The settings row lists apps sorted, a tap stores callapp, closing hands over to the SMS list.
    @Test
    public void callAppRowListsSortedAppsStoresTappedAppAndOpensSmsListOnClose() {
        ActivityController<SMSCallActivity> controller = open(SMSCallActivity.class, SettingsRows.intent("smscallapps"));
        SMSCallActivity activity = controller.get();
        List<String> labels = texts(activity, R.id.listV, R.id.title);
        List<String> sorted = new ArrayList<>(labels);
        // A null comparator sorts by natural String order, which is the order the screen must
        // already show.
        sorted.sort(null);
        assertEquals(sorted, labels);
        assertTrue(labels.containsAll(Arrays.asList("Alpha Messages", "Beta Call", "Zeta Phone")));
        assertEquals("Call app", ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());

        tapApp(activity, "Beta Call");
        assertEquals("org.beta.talk", prefs.getString("callapp", null));
        // A tap on the call list must write only callapp.
        assertFalse(prefs.contains("smsapp"));
        assertTrue(isMarked(activity, "Beta Call"));
        assertFalse(isMarked(activity, "Zeta Phone"));

        // Leaving the call list both finishes it and chains to the SMS list, identified by the key
        // extra smsapp.
        controller.pause().stop();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMSCallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("smsapp", next.getStringExtra("key"));
    }

    // Typing in the search box filters by label or package name, ignoring case; clearing it shows all again.
    @Test
    public void searchFiltersByLabelOrPackageIgnoringCase() {
        SMSCallActivity activity = open(SMSCallActivity.class, SettingsRows.intent("smscallapps")).get();
        int all = texts(activity, R.id.listV, R.id.title).size();
        EditText search = activity.findViewById(R.id.inputSearch);
        // Mixed case and a partial label: "bEtA c" still matches "Beta Call" and nothing else.
        search.setText("bEtA c");
        assertEquals(Arrays.asList("Beta Call"), texts(activity, R.id.listV, R.id.title));
        // Matches only a package name, so the check reads the pack text rather than the title.
        search.setText("ZETA.DIAL");
        assertEquals(Arrays.asList("com.zeta.dialer"), texts(activity, R.id.listV, R.id.pack));
        search.setText("no such app");
        assertEquals(0, texts(activity, R.id.listV, R.id.title).size());
        search.setText("");
        assertEquals(all, texts(activity, R.id.listV, R.id.title).size());
    }

    // The SMS list stores the default SMS app on opening and a tap under smsapp only; closing it opens nothing.
    @Test
    public void smsListStoresDefaultAndTappedSmsAppWithoutTouchingCallApp() {
        ActivityController<SMSCallActivity> call = open(SMSCallActivity.class, SettingsRows.intent("smscallapps"));
        // Reaches the SMS list through the intent the call list starts on closing, the same path a
        // user takes.
        call.pause().stop();
        Intent smsIntent = shadowOf(call.get()).getNextStartedActivity();
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage("net.alpha.sms");
        ActivityController<SMSCallActivity> controller = open(SMSCallActivity.class, smsIntent);
        SMSCallActivity activity = controller.get();
        assertEquals("SMS app", ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("net.alpha.sms", prefs.getString("smsapp", null));
        assertTrue(isMarked(activity, "Alpha Messages"));

        tapApp(activity, "Zeta Phone");
        assertEquals("com.zeta.dialer", prefs.getString("smsapp", null));
        // No ACTION_DIAL handler is registered in this test, so callapp can only appear through a
        // wrong write.
        assertFalse(prefs.contains("callapp"));
        assertTrue(isMarked(activity, "Zeta Phone"));
        assertFalse(isMarked(activity, "Alpha Messages"));

        controller.pause().stop();
        assertTrue(activity.isFinishing());
        // The SMS list ends the chain. Closing it starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // The app resolving ACTION_DIAL is stored as callapp on opening and shown as the chosen one;
    // the system chooser, answering for several dialers, leaves the stored choice.
    @Test
    public void defaultDialerIsStoredAsCallAppWhenDialResolves() {
        // A preset choice, so the first round can show it is kept.
        prefs.edit().putString("callapp", "org.beta.talk").commit();
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // In the first round only "android" resolves ACTION_DIAL, and the stored org.beta.talk
        // must survive. The second round removes that entry and adds com.zeta.dialer alone, which
        // must then be stored.
        for (String packageName : new String[] {"android", "com.zeta.dialer"}) {
            ResolveInfo dialer = new ResolveInfo();
            dialer.activityInfo = new ActivityInfo();
            dialer.activityInfo.packageName = packageName;
            dialer.activityInfo.name = packageName + ".Dial";
            dialer.activityInfo.applicationInfo = new ApplicationInfo();
            dialer.activityInfo.applicationInfo.packageName = packageName;
            packages.removeResolveInfosForIntent(new Intent(Intent.ACTION_DIAL), "android");
            packages.addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
            open(SMSCallActivity.class, SettingsRows.intent("smscallapps"));
            assertEquals(packageName.equals("android") ? "org.beta.talk" : "com.zeta.dialer", prefs.getString("callapp", null));
        }
        // After the loop callapp is com.zeta.dialer, and the list must mark it rather than the
        // earlier Beta Call.
        SMSCallActivity activity = open(SMSCallActivity.class, SettingsRows.intent("smscallapps")).get();
        assertTrue(isMarked(activity, "Zeta Phone"));
        assertFalse(isMarked(activity, "Beta Call"));
    }

    /** Media store stand-in: one row per image {bucket id, folder name}; null images make queries fail. */
    public static class FakeMediaProvider extends ContentProvider {
        final String[][] images;

        FakeMediaProvider(String[][] images) {
            this.images = images;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (images == null) throw new IllegalStateException("media store unavailable");
            MatrixCursor cursor = new MatrixCursor(new String[] {"bucket_id", "bucket_display_name"});
            for (String[] image : images) {
                if (selection == null || (selection.equals("bucket_id=?") && image[0].equals(args[0]))) {
                    cursor.addRow(image);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // The settings row lists image folders once each with counts (a nameless one by its id); a tap stores the folder and closes.
    @Test
    public void slideshowRowListsFoldersWithCountsAndTapStoresFolder() {
        // Two images in bucket 11, two in bucket 22, one each in 33, 44 and 55. Buckets 22 and 33
        // share the name Camera, and 55 has no name.
        ShadowContentResolver.registerProviderInternal("media", new FakeMediaProvider(new String[][] {
                {"11", "Beach"}, {"11", "Beach"}, {"22", "Camera"}, {"33", "Camera"}, {"22", "Camera"},
                {"44", "Dogs"}, {"55", null}}));
        SlideshowActivity activity = open(SlideshowActivity.class, SettingsRows.intent("slideshowdir")).get();
        // Folders are grouped by bucket id, not by name, so Camera appears twice. The nameless
        // bucket is shown by its id, 55.
        assertEquals(Arrays.asList("Beach", "Camera", "Camera", "Dogs", "55"),
                texts(activity, R.id.listView, android.R.id.text1));
        String images = activity.getString(R.string.images_count);
        // Each count reads "(" plus the number plus the images_count string, so bucket 22 gives 2
        // and bucket 33 gives 1.
        assertEquals(Arrays.asList("(2" + images, "(2" + images, "(1" + images, "(1" + images, "(1" + images),
                texts(activity, R.id.listView, android.R.id.text2));
        assertFalse(activity.isFinishing());

        ListView list = activity.findViewById(R.id.listView);
        // Position 2 is the second Camera. The stored id 33, rather than 22, shows that the tap
        // keeps the folders apart.
        list.performItemClick(null, 2, 2);
        assertEquals("33", prefs.getString("slideshowid", null));
        assertEquals("Camera", prefs.getString("slideshowdir", null));
        assertTrue(activity.isFinishing());
    }

    // A failing media query (throwing provider, then null cursor) shows "nofolder", clears the folder and closes.
    @Test
    public void failingMediaQueryClearsFolderAndOwnSlideshowAndCloses() {
        // Two failures: a provider whose query throws, and an anonymous subclass whose query
        // returns a null cursor.
        for (ContentProvider provider : new ContentProvider[] {new FakeMediaProvider(null),
                new FakeMediaProvider(new String[0][]) {
                    @Override
                    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
                }}) {
            // Seeded again in each round, so each failure has to clear these values itself.
            prefs.edit().putString("slideshowid", "11").putString("slideshowdir", "Beach")
                    .putBoolean("ownslideshow", true).commit();
            ShadowContentResolver.registerProviderInternal("media", provider);
            SlideshowActivity activity = open(SlideshowActivity.class, SettingsRows.intent("slideshowdir")).get();
            assertEquals("No image folders", ShadowToast.getTextOfLatestToast());
            // The keys are set to empty strings rather than removed.
            assertEquals("", prefs.getString("slideshowid", null));
            assertEquals("", prefs.getString("slideshowdir", null));
            assertFalse(prefs.getBoolean("ownslideshow", true));
            assertTrue(activity.isFinishing());
            // Clears the toast, so the next round's check cannot pass on this round's toast.
            ShadowToast.reset();
        }
    }
}

/*
 * Drives BrightnessActivity and Geo_Activity under Robolectric, opening each through the intent
 * SettingsRows builds for a preference key, then checks the preferences they write, the window
 * brightness, the dim overlay's alpha and the rows the city list shows. Every test reads the
 * shared default SharedPreferences. The Geocoder shadow's static fields carry data between a test
 * and the screen: a test fills `addresses` before searching, and the screen's query is recorded in
 * `lastQuery`. setUp resets that list, queues web geocoding tasks in `webLookups` instead of
 * running them, and registers a light sensor so the brightness screen has one to listen to.
 */
package prinodor.weathernightdockpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The shadow below replaces every Geocoder the screens create, so both name search and reverse
 * lookup return whatever the test put in the static list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrightnessAndCityTest.ShadowListedGeocoder.class)
public class BrightnessAndCityTest {

    // Feeds the screen's Geocoders (ShadowGeocoder 4.18.1: per instance, blocking search times out).
    @Implements(Geocoder.class)
    public static class ShadowListedGeocoder {
        /**
         * Static, so it is shared by all Geocoder instances and must be reset before each test
         * (setUp does this); a null or empty list is what the screen sees as "nothing found".
         */
        static List<Address> addresses;
        /**
         * The last name passed to getFromLocationName, so a test can confirm that the typed text
         * reached the geocoder unchanged.
         */
        static String lastQuery;

        /**
         * Reporting a geocoder as present lets the screen use the platform lookup instead of going
         * straight to its web fallback.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores maxResults and returns the whole prepared list, so a test controls exactly how
         * many rows appear.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            lastQuery = name;
            return addresses;
        }

        /**
         * Reverse lookup for a GPS fix ignores the coordinates; an empty list makes the screen
         * label the fix with the GPS coordinates text.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
    /**
     * Holds the Runnables that AsyncTask would have executed; a test counts them to see whether
     * the web fallback was started.
     */
    private final List<Runnable> webLookups = new ArrayList<>();

    @Before
    public void setUp() {
        // A fresh empty list so addresses left over from an earlier test cannot leak into this
        // one.
        ShadowListedGeocoder.addresses = new ArrayList<>();
        // The web geocoder is queued, never run (no network).
        ShadowPausedAsyncTask.overrideExecutor(webLookups::add);
        // Without a registered light sensor the brightness screen has nothing to listen to, and
        // sendLight would have no sensor to address.
        shadowOf(application.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
    }

    /**
     * Builds the activity from the same intent its settings row uses and runs it through create,
     * start and resume.
     */
    private <T extends Activity> T openFromSettings(String key, Class<T> type) {
        return Robolectric.buildActivity(type, SettingsRows.intent(key)).setup().get();
    }

    // Rows: 1 default, 2 sensor, 3 brightness bar, 4 smart dim, 5 dim, 6 auto dim, 7 dim bar, 9/11 night pickers, 12 Apply.
    private static View control(Activity activity, int index) {
        // The controls column is the first child of the frame that also holds the dim overlay
        // dLay, so children are picked by their position in that column.
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.dLay).getParent();
        return ((ViewGroup) frame.getChildAt(0)).getChildAt(index);
    }

    /**
     * Reads the per-window brightness the screen sets; 1 is what the tests see before any change.
     */
    private static float windowBrightness(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    /**
     * Sends one reading with a single lux value to every listener registered on the light sensor.
     */
    private static void sendLight(Activity activity, float lux) {
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[] {lux}).build());
    }

    /**
     * Builds an address with a locality, admin area, first address line and coordinates, which are
     * the fields the city rows are formatted from.
     */
    private static Address address(String locality, String adminArea, String line, double lat, double lon) {
        Address address = new Address(Locale.US);
        address.setLocality(locality);
        address.setAdminArea(adminArea);
        address.setAddressLine(0, line);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    /**
     * A GPS fix stamped with the current elapsed-realtime clock.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Grants fine and coarse location and turns the GPS provider on, the state in which the
     * current-location button starts a search.
     */
    private LocationManager gpsOnWithPermissions() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = application.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locations;
    }

    /**
     * Types the name and then clicks the child at index 2 of the field's parent, which acts as the
     * search button, before returning the result list.
     */
    private static ListView search(Geo_Activity activity, String name) {
        EditText field = activity.findViewById(R.id.editText);
        field.setText(name);
        ((ViewGroup) field.getParent()).getChildAt(2).performClick();
        return activity.findViewById(R.id.listView);
    }

    /**
     * Each list item is a map, and the tests compare its "city" and "coordinates" entries as
     * displayed text.
     */
    private static void assertRow(ListView list, int position, String city, String coordinates) {
        Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(position);
        assertEquals(city, row.get("city"));
        assertEquals(coordinates, row.get("coordinates"));
    }

    private static void tap(ListView list, int position) {
        // Gets a real row view from the adapter so that the item click reaches the screen's
        // listener with a view, position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Advances the main looper's clock, which runs delayed callbacks such as the location search's
     * timeouts.
     */
    private static void idleSeconds(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Seek bars store brightness (0 -> 0.001) and adddim (10 -> 0.9) and apply them; Apply closes the screen.
    @Test
    public void brightnessScreenFromSettingsStoresAndAppliesSeekBarValues() {
        BrightnessActivity activity = openFromSettings("brightnessscreen", BrightnessActivity.class);
        SeekBar brightness = (SeekBar) control(activity, 3);
        // Before the bar is moved the window uses brightness 1.
        assertEquals(1f, windowBrightness(activity), 0f);
        // Progress 0 is stored and applied as 0.001 rather than 0; progress 7 later gives 7 / 10 =
        // 0.7.
        brightness.setProgress(0);
        assertEquals(0.001f, prefs.getFloat("brightness", -1), 0f);
        assertEquals(0.001f, windowBrightness(activity), 0f);
        brightness.setProgress(7);
        assertEquals(0.7f, prefs.getFloat("brightness", -1), 0f);
        assertEquals(0.7f, windowBrightness(activity), 0f);

        View overlay = activity.findViewById(R.id.dLay);
        // Turning dim on with no stored adddim sets the overlay alpha to 0.1.
        control(activity, 5).performClick();
        assertTrue(prefs.getBoolean("adddimyes", false));
        assertEquals(0.1f, overlay.getAlpha(), 0f);
        SeekBar dim = (SeekBar) control(activity, 7);
        // Progress 10 gives 0.9 rather than 1.0, so the overlay never fully covers the screen;
        // progress 3 gives 0.3.
        dim.setProgress(10);
        assertEquals(0.9f, prefs.getFloat("adddim", -1), 0f);
        assertEquals(0.9f, overlay.getAlpha(), 0f);
        dim.setProgress(3);
        assertEquals(0.3f, prefs.getFloat("adddim", -1), 0f);
        assertEquals(0.3f, overlay.getAlpha(), 0f);
        // Row 12 is Apply, which closes the screen.
        control(activity, 12).performClick();
        assertTrue(activity.isFinishing());
    }

    // Dim, auto-dim, smart-dim and sensor checkboxes store their keys and lock or hide the controls they govern.
    @Test
    public void checkboxesStoreTheirKeysAndLockDependentControls() {
        // commit writes synchronously, so the values are in place before the screen reads them in
        // onCreate.
        prefs.edit().putBoolean("adddimyes", true).putBoolean("autodimyes", true).putFloat("adddim", 0.4f).commit();
        BrightnessActivity activity = openFromSettings("brightnessscreen", BrightnessActivity.class);
        View overlay = activity.findViewById(R.id.dLay);
        assertEquals(0.4f, overlay.getAlpha(), 0f);
        // While auto dim is on, the night picker at row 9 is disabled.
        assertFalse(control(activity, 9).isEnabled());
        control(activity, 6).performClick();
        assertFalse(prefs.getBoolean("autodimyes", true));
        assertTrue(control(activity, 9).isEnabled());

        // Auto dim is turned back on and dim is then turned off; the asserts show that turning dim
        // off also clears autodimyes, disables the dim bar and hides the pickers.
        control(activity, 6).performClick();
        control(activity, 5).performClick();
        assertFalse(prefs.getBoolean("adddimyes", true));
        assertFalse(prefs.getBoolean("autodimyes", true));
        assertFalse(control(activity, 7).isEnabled());
        assertEquals(View.INVISIBLE, control(activity, 9).getVisibility());
        assertEquals(0f, overlay.getAlpha(), 0f);

        // With dim on again, smart dim hides the dim checkbox and zeroes the overlay; turning it
        // off restores the stored adddim of 0.4.
        control(activity, 5).performClick();
        control(activity, 4).performClick();
        assertTrue(prefs.getBoolean("smartdim", false));
        assertEquals(View.INVISIBLE, control(activity, 5).getVisibility());
        assertEquals(0f, overlay.getAlpha(), 0f);
        control(activity, 4).performClick();
        assertFalse(prefs.getBoolean("smartdim", true));
        assertEquals(View.VISIBLE, control(activity, 9).getVisibility());
        assertEquals(0.4f, overlay.getAlpha(), 0f);

        // Row 2 is the sensor switch: turning it on stores "screen" and locks the manual
        // brightness bar at row 3.
        control(activity, 2).performClick();
        assertTrue(prefs.getBoolean("screen", false));
        assertFalse(control(activity, 3).isEnabled());
        control(activity, 2).performClick();
        assertFalse(prefs.getBoolean("screen", true));
        assertTrue(control(activity, 3).isEnabled());
    }

    // defaultbr locks every control; unchecking relaunches the screen; checking sets 0.6, sensor and smart dim off.
    @Test
    public void defaultBrightnessLocksControlsAndUncheckingRelaunchesScreen() {
        // Smart dim is stored as on so the later check can show that turning defaultbr on clears
        // it.
        prefs.edit().putBoolean("defaultbr", true).putBoolean("smartdim", true).commit();
        BrightnessActivity locked = openFromSettings("brightnessscreen", BrightnessActivity.class);
        assertTrue(((CheckBox) control(locked, 1)).isChecked());
        // Rows 2 to 7 and both night pickers are all disabled while defaultbr is on.
        for (int index : new int[] {2, 3, 4, 5, 6, 7, 9, 11}) {
            assertFalse(control(locked, index).isEnabled());
        }
        control(locked, 1).performClick();
        assertFalse(prefs.getBoolean("defaultbr", true));
        // Unchecking starts the same screen again with CLEAR_TOP, and the next screen is built
        // from that exact intent.
        Intent relaunch = shadowOf(locked).getNextStartedActivity();
        assertEquals(BrightnessActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        BrightnessActivity activity = Robolectric.buildActivity(BrightnessActivity.class, relaunch).setup().get();
        assertTrue(control(activity, 2).isEnabled());
        // The sensor is turned on first so that defaultbr can be seen switching it off and
        // unregistering its listener.
        control(activity, 2).performClick();
        control(activity, 1).performClick();
        assertTrue(prefs.getBoolean("defaultbr", false));
        assertFalse(prefs.getBoolean("screen", true));
        assertFalse(prefs.getBoolean("smartdim", true));
        assertEquals(0.6f, windowBrightness(activity), 0f);
        assertFalse(control(activity, 7).isEnabled());
        // An empty listener list means the light sensor listener was removed when defaultbr was
        // turned on.
        assertTrue(shadowOf(activity.getSystemService(SensorManager.class)).getListeners().isEmpty());
    }

    // Readings persist maxlux/minlux; with "screen" on the window gets the reading's place between minlux and maxlux
    // (capped at 1000), floor 0.05 (system 1).
    @Test
    public void lightSensorSetsWindowBrightnessOnlyWhileScreenIsOn() {
        // brightswitch is stored before the screen opens.
        prefs.edit().putBoolean("brightswitch", true).commit();
        BrightnessActivity activity = openFromSettings("brightnessscreen", BrightnessActivity.class);
        // With "screen" off the reading is only recorded as maxlux, and the window keeps
        // brightness 1.
        sendLight(activity, 300f);
        assertEquals(300f, prefs.getFloat("maxlux", 0), 0f);
        assertEquals(1f, windowBrightness(activity), 0f);

        // This turns "screen" on, so later readings also set the window and the system brightness.
        control(activity, 2).performClick();
        sendLight(activity, 250f);
        // 250 lux gives 0.75, and the system setting gets that fraction of 255: 0.75 * 255 =
        // 191.25, stored as 191.
        assertEquals(0.75f, windowBrightness(activity), 1e-6f);
        assertEquals(191, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        sendLight(activity, 20f);
        assertEquals(20f, prefs.getFloat("minlux", 0), 0f);
        // 20 lux becomes the new minlux, so its place in the range is 0 and the floor 0.05
        // applies; the system value is then 1.
        assertEquals(0.05f, windowBrightness(activity), 0f);
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        // 5000 lux is above the 1000 cap, so the window gets 1 and the system setting 255, while
        // maxlux still records 5000.
        sendLight(activity, 5000f);
        assertEquals(5000f, prefs.getFloat("maxlux", 0), 0f);
        assertEquals(1f, windowBrightness(activity), 0f);
        assertEquals(255, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    // The stored city is shown; a search lists the Geocoder's matches ("Locality, AdminArea" or address line);
    // a tap stores city, citymap.
    @Test
    public void citySearchFromSettingsListsMatchesAndTapStoresChoice() {
        // The second address has no locality, so its row falls back to the address line; the third
        // shows that matches are listed in order, whatever the query.
        ShadowListedGeocoder.addresses = Arrays.asList(
                address("Springfield", "Illinois", "Springfield, IL, USA", 39.8, -89.6),
                address(null, "Massachusetts", "Springfield, MA, USA", 42.1, -72.5),
                address("Berlin", "Berlin", "Berlin, Germany", 52.5, 13.4));
        prefs.edit().putString("city", "Lyon").commit();
        Geo_Activity activity = openFromSettings("citymap", Geo_Activity.class);
        assertEquals("Selected city: Lyon", ((TextView) activity.findViewById(R.id.textView17)).getText().toString());
        ListView list = search(activity, "Springfield");
        assertEquals("Springfield", ShadowListedGeocoder.lastQuery);
        assertEquals(3, list.getAdapter().getCount());
        // Coordinates are shown as "(lon lat)", longitude first.
        assertRow(list, 0, "Springfield, Illinois", "(-89.6 39.8)");
        assertRow(list, 1, "Springfield, MA, USA", "(-72.5 42.1)");
        assertRow(list, 2, "Berlin, Germany", "(13.4 52.5)");
        // The platform geocoder found matches, so no web lookup was queued.
        assertTrue(webLookups.isEmpty());
        // Tapping a row stores "lon lat" without brackets as citymap, stores the row's city text
        // as city, and closes the screen.
        tap(list, 1);
        assertEquals("-72.5 42.1", prefs.getString("citymap", null));
        assertEquals("Springfield, MA, USA", prefs.getString("city", null));
        assertTrue(activity.isFinishing());
    }

    // Nothing found: the "citynotfound" row is shown, the web fallback queued, and tapping it stores nothing.
    @Test
    public void citySearchWithoutMatchesShowsNotFoundRowThatCannotBePicked() {
        Geo_Activity activity = openFromSettings("citymap", Geo_Activity.class);
        // The empty default list makes the platform search fail.
        ListView list = search(activity, "Nowhere");
        assertEquals(1, list.getAdapter().getCount());
        assertRow(list, 0, activity.getString(R.string.citynotfound),
                "(" + activity.getString(R.string.citynotfoundsummary) + ")");
        // Exactly one web lookup is queued when the platform search finds nothing.
        assertEquals(1, webLookups.size());
        // The placeholder row is not selectable, so nothing is stored and the screen stays open.
        tap(list, 0);
        assertFalse(prefs.contains("citymap"));
        assertFalse(prefs.contains("city"));
        assertFalse(activity.isFinishing());
    }

    // parseGeoPoint reads a Google Geocoding response (null when malformed); a shown web result can be picked.
    @Test
    public void webGeocoderResponseIsParsedAndItsResultCanBePicked() throws Exception {
        Geo_Activity activity = openFromSettings("citymap", Geo_Activity.class);
        ListView list = search(activity, "Paris");
        // A response with one result carries its address and the location's lat and lng, which
        // come back as strings in the lon, lat and point properties.
        var point = activity.parseGeoPoint(new JSONObject("{\"results\":[{\"formatted_address\":"
                + "\"Paris, France\",\"geometry\":{\"location\":{\"lat\":48.8566,\"lng\":2.3522}}}],\"status\":\"OK\"}"));
        assertEquals("2.3522", point.getProperty("lon"));
        assertEquals("48.8566", point.getProperty("lat"));
        assertEquals("Paris, France", point.getProperty("point"));
        // An empty results array gives null, and so does a result whose geometry has no location.
        assertNull(activity.parseGeoPoint(new JSONObject("{\"results\":[],\"status\":\"ZERO_RESULTS\"}")));
        assertNull(activity.parseGeoPoint(new JSONObject("{\"results\":[{\"geometry\":{}}]}")));

        // Calls the task's completion step directly with the parsed point, which stands in for the
        // queued network task that never runs.
        activity.new GeocodeTask().onPostExecute(point);
        assertRow(list, 0, "Paris, France", "(2.3522 48.8566)");
        tap(list, 0);
        assertEquals("2.3522 48.8566", prefs.getString("citymap", null));
        assertEquals("Paris, France", prefs.getString("city", null));
    }

    // Current location: the GPS fix of the first 7 s is listed after 10 s with its address, and a tap stores it.
    @Test
    public void currentLocationListsGpsFixWithAddressAndTapStoresIt() {
        LocationManager locations = gpsOnWithPermissions();
        // The reverse lookup will return Paris for any fix.
        ShadowListedGeocoder.addresses = Arrays.asList(address("Paris", "Ile-de-France", "Paris, France", 48.85, 2.35));
        Geo_Activity activity = openFromSettings("citymap", Geo_Activity.class);
        activity.findViewById(R.id.button2).performClick();
        ListView list = activity.findViewById(R.id.listView);
        // Right after the click the list shows a single row with an empty city and the searching
        // text.
        assertRow(list, 0, "", "( " + activity.getString(R.string.searching) + ")");
        shadowOf(locations).simulateLocation(fix(48.85, 2.35));
        // The first fix comes within the first 7 seconds; idling 8 seconds moves past that window.
        idleSeconds(8);
        // This second fix arrives after 8 seconds, and the result at 11 seconds still shows the
        // first fix's coordinates, so it is not used.
        shadowOf(locations).simulateLocation(fix(10, 10));
        idleSeconds(3);
        // At 11 seconds the list shows the first fix, labelled from its address as "Locality,
        // AdminArea".
        assertRow(list, 0, "Paris, Ile-de-France", "(2.35 48.85)");
        tap(list, 0);
        assertEquals("2.35 48.85", prefs.getString("citymap", null));
        assertEquals("Paris, Ile-de-France", prefs.getString("city", null));
        assertTrue(activity.isFinishing());
    }

    // No fix lists "citynotfound"; a fix without address is "GPS coordinates"; GPS off opens location settings.
    @Test
    public void currentLocationWithoutFixAddressOrGpsFallsBack() {
        LocationManager locations = gpsOnWithPermissions();
        Geo_Activity activity = openFromSettings("citymap", Geo_Activity.class);
        ListView list = activity.findViewById(R.id.listView);
        activity.findViewById(R.id.button2).performClick();
        // With no fix and no last known location, once 11 seconds have passed the row reads
        // citynotfound with the enableGPS text.
        idleSeconds(11);
        assertRow(list, 0, activity.getString(R.string.citynotfound), "( " + activity.getString(R.string.enableGPS) + ")");

        // With a last known location but no address from the geocoder, the row is labelled with
        // gpscoordtext, and the stored city is that label followed by the bracketed coordinates.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.85, 2.35));
        activity.findViewById(R.id.button2).performClick();
        idleSeconds(11);
        String label = activity.getString(R.string.gpscoordtext);
        assertRow(list, 0, label, "(2.35 48.85)");
        assertEquals(label + "(2.35 48.85)", prefs.getString("city", null));
        assertEquals("2.35 48.85", prefs.getString("citymap", null));

        // With GPS off the button opens the system location settings and shows a toast instead of
        // searching.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.findViewById(R.id.button2).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(activity.getString(R.string.enableGPS), ShadowToast.getTextOfLatestToast());
    }
}

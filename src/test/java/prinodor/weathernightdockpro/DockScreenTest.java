/*
 * Launches FullscreenActivity, RateActivity and SettingsActivity under Robolectric, and runs
 * NLService directly to check which posted notifications are broadcast to the dock screen. The
 * dock is opened through the package's launcher intent, so the tests also cover which activity the
 * launcher reaches. The launch counter LAUNCHES and the DISABLED flag in the default preferences
 * are shared between the dock screen, which counts and decides whether to prompt, and the rate
 * screen, which resets or sets them. Notification tests post to a freshly created service and then
 * idle the main looper so that its broadcasts are delivered before anything is asserted.
 */
package prinodor.weathernightdockpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DockScreenTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);

    /**
     * The launch intent the package manager resolves for this package, the same one a launcher
     * would send.
     */
    private Intent launcherIntent() {
        return application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    }

    /**
     * Runs create, start and resume, so each call counts as one launch.
     */
    private FullscreenActivity launchDock() {
        return Robolectric.buildActivity(FullscreenActivity.class, launcherIntent()).setup().get();
    }

    /**
     * Finds views by their displayed text and clicks the only match, failing unless exactly one
     * view carries it.
     */
    private static void click(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    /**
     * A new service is created for each post, and the notification carries only a package name and
     * an empty Notification, so relaying depends on the package and the stored preferences alone.
     */
    private void postNotification(String packageName) {
        NLService service = Robolectric.buildService(NLService.class).create().get();
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null,
                Process.myUid(), 0, new Notification(), Process.myUserHandle(), null, System.currentTimeMillis()));
        // Idling delivers the service's broadcast to any registered receiver, such as a resumed
        // dock screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Earlier broadcasts are cleared first, so the list holds only the events from this one
     * notification; each must use the NOTIFICATION action.
     */
    private List<String> relayedEvents(String packageName) {
        shadowOf(application).clearBroadcastIntents();
        postNotification(packageName);
        List<String> events = new ArrayList<>();
        for (Intent sent : shadowOf(application).getBroadcastIntents()) {
            assertEquals("prinodor.weathernightdockpro.NOTIFICATION", sent.getAction());
            events.add(sent.getStringExtra("notification_event"));
        }
        return events;
    }

    // The launcher opens the full-screen dock screen and its Settings button opens SettingsActivity.
    @Test
    public void launcherOpensDockScreenWhoseSettingsButtonOpensSettings() {
        assertEquals(FullscreenActivity.class.getName(), launcherIntent().getComponent().getClassName());
        FullscreenActivity dock = launchDock();
        assertFalse(dock.isFinishing());
        // The dock window carries the full-screen flag.
        assertNotEquals(0, dock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        click(dock, R.string.settings);
        Intent next = shadowOf(dock).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The settings screen built from that intent shows the sleepwake preference.
        assertNotNull(Robolectric.buildActivity(SettingsActivity.class, next).setup().get().findPreference("sleepwake"));
    }

    // Launches are counted in LAUNCHES; from the tenth on RateActivity opens, never once DISABLED.
    @Test
    public void tenthLaunchOpensRatePromptUntilDisabled() {
        // Launches 1 to 9 start nothing, and launches 10 and 11 both open RateActivity.
        for (int launch = 1; launch <= 11; launch++) {
            Intent next = shadowOf(launchDock()).getNextStartedActivity();
            if (launch < 10) assertNull("launch " + launch, next);
            else assertEquals(RateActivity.class.getName(), next.getComponent().getClassName());
        }
        assertEquals(11, preferences.getInt("LAUNCHES", 0));
        // With DISABLED set, the 12th launch opens nothing even though it is still counted.
        preferences.edit().putBoolean("DISABLED", true).commit();
        assertNull(shadowOf(launchDock()).getNextStartedActivity());
        assertEquals(12, preferences.getInt("LAUNCHES", 0));
    }

    // Rate stores DISABLED and opens the market link, later resets LAUNCHES, never stores DISABLED.
    @Test
    public void rateButtonsStoreTheChoiceAndClose() {
        // Starting at 9, the next launch is the 10th, which gives the prompt intent reused below.
        preferences.edit().putInt("LAUNCHES", 9).commit();
        Intent prompt = shadowOf(launchDock()).getNextStartedActivity();
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, prompt).setup().get();
        // The dark-grey buttons need the dark theme's light text.
        assertFalse(rate.getTheme().obtainStyledAttributes(new int[] {android.R.attr.isLightTheme}).getBoolean(0, true));
        click(rate, R.string.rate_positive);
        assertTrue(preferences.getBoolean("DISABLED", false));
        Intent market = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=prinodor.weathernightdockpro", market.getDataString());
        assertTrue(rate.isFinishing());

        // The preferences are cleared so the later buttons are checked without DISABLED already
        // being set.
        preferences.edit().clear().putInt("LAUNCHES", 10).commit();
        rate = Robolectric.buildActivity(RateActivity.class, prompt).setup().get();
        click(rate, R.string.rate_remind_later);
        assertEquals(0, preferences.getInt("LAUNCHES", -1));
        assertFalse(preferences.getBoolean("DISABLED", false));
        assertTrue(rate.isFinishing());

        // "Never" sets DISABLED without opening the market.
        rate = Robolectric.buildActivity(RateActivity.class, prompt).setup().get();
        click(rate, R.string.rate_never);
        assertTrue(preferences.getBoolean("DISABLED", false));
        assertNull(shadowOf(rate).getNextStartedActivity());
        assertTrue(rate.isFinishing());
    }

    // Events relayed by NLService show on the resumed dock screen; Viber only while viberw is on.
    @Test
    public void relayedNotificationsShowOnResumedDockScreen() {
        // Calls are relayed only with smscall on, and callapp names the package treated as the
        // call app.
        preferences.edit().putBoolean("smscall", true).putString("callapp", "com.example.dialer").commit();
        FullscreenActivity dock = launchDock();
        // viberw is off, so the Viber notification leaves the event text empty.
        postNotification("com.viber.voip");
        assertEquals("", dock.eventText.getText().toString());
        postNotification("com.example.dialer");
        assertEquals(dock.getString(R.string.newevent, "calls"), dock.eventText.getText().toString());
        // The screen reads viberw when the event arrives, so setting it while the screen is
        // resumed is enough.
        preferences.edit().putBoolean("viberw", true).commit();
        postNotification("com.viber.voip");
        assertEquals(dock.getString(R.string.newevent, "viber"), dock.eventText.getText().toString());
    }

    // Call/SMS apps are relayed only while smscall is on; Viber and WhatsApp always; others never.
    @Test
    public void notificationServiceRelaysOnlyKnownSources() {
        // With smscall off the call and SMS packages produce no broadcast, while Viber and
        // WhatsApp are relayed here even without viberw.
        preferences.edit().putString("callapp", "com.example.dialer").putString("smsapp", "com.example.sms").commit();
        assertEquals(List.of(), relayedEvents("com.example.dialer"));
        assertEquals(List.of(), relayedEvents("com.example.sms"));
        assertEquals(List.of("viber"), relayedEvents("com.viber.voip"));
        assertEquals(List.of("whatsapp"), relayedEvents("com.whatsapp"));
        preferences.edit().putBoolean("smscall", true).commit();
        assertEquals(List.of("calls"), relayedEvents("com.example.dialer"));
        assertEquals(List.of("sms"), relayedEvents("com.example.sms"));
        assertEquals(List.of("whatsapp"), relayedEvents("com.whatsapp"));
        // A package that matches neither stored app nor a known messenger produces nothing.
        assertEquals(List.of(), relayedEvents("com.example.other"));
    }

    // Guards the locale restart: "Exit me" (as SettingsActivity sends it) finishes the dock screen before counting a launch.
    @Test
    public void exitMeExtraFinishesDockScreenAtOnce() {
        Intent exit = new Intent(application, FullscreenActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("Exit me", true);
        // Only create runs, and the screen is already finishing at that point.
        FullscreenActivity dock = Robolectric.buildActivity(FullscreenActivity.class, exit).create().get();
        assertTrue(dock.isFinishing());
        // LAUNCHES stays 0, so the exit path returns before the launch is counted.
        assertEquals(0, preferences.getInt("LAUNCHES", 0));
    }

    // On the dock side, the sleep alarm delivered to SleepReceiver closes the resumed dock screen.
    @Test
    public void sleepAlarmClosesResumedDockScreen() {
        preferences.edit().putBoolean("sleeptime", true).commit();
        FullscreenActivity dock = launchDock();
        // The broadcast is addressed explicitly to SleepReceiver with timetosleep set, and idling
        // delivers it.
        application.sendBroadcast(new Intent(application, SleepReceiver.class).putExtra("timetosleep", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dock.isFinishing());
    }
}

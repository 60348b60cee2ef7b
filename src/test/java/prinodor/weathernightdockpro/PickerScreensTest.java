/*
 * Opens the screens reached from the settings rows (about, background image, beep sound and the
 * two time windows) and checks what they store in the default preferences. The time-window and
 * about screens build their controls in code, so `column` finds them by walking down single-child
 * containers. The background tests write a real JPEG, answer the screen's gallery intent with its
 * file Uri, and pause and resume the screen, because the image is fitted to the screen in
 * onResume. The expected sizes and margins are worked from the screen size and the image's aspect
 * ratio, and the storage permission is granted, or later denied, on the shared application before
 * each screen opens.
 */
package prinodor.weathernightdockpro;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickerScreensTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Read anew at each call, so the test sees values the screens write with apply or commit.
     */
    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(application);
    }

    /**
     * Builds the screen from the intent of its settings row and runs create, start and resume.
     */
    private static <T extends Activity> T openFromRow(Class<T> screen, String key) {
        return Robolectric.buildActivity(screen, SettingsRows.intent(key)).setup().get();
    }

    // The column of controls that the code-built screens put inside their scroll view.
    private static ViewGroup column(Activity activity) {
        // Descends while a container has exactly one child; the first container with several
        // children is the column of controls.
        ViewGroup group = activity.findViewById(android.R.id.content);
        while (group.getChildCount() == 1) {
            group = (ViewGroup) group.getChildAt(0);
        }
        return group;
    }

    /**
     * The permission is granted first, so onCreate goes straight to the gallery intent instead of
     * asking for it.
     */
    private ActivityController<BackgroundActivity> openBackground() {
        shadowOf(application).grantPermissions(READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(BackgroundActivity.class, SettingsRows.intent("background")).setup();
    }

    // Answers the screen's gallery pick with a real width x height JPEG and returns to the screen.
    private FrameLayout.LayoutParams pickImage(ActivityController<BackgroundActivity> controller, int width, int height) throws Exception {
        // A real JPEG of the given size, so decoding and subsampling work on actual pixel
        // dimensions.
        File image = new File(application.getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, out);
        }
        ShadowActivity shadowActivity = shadowOf(controller.get());
        Intent pick = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The picked image is returned as a file Uri in the result's data.
        shadowActivity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The image is laid out in onResume, so the screen is paused and resumed after the result
        // arrives.
        controller.pause().resume();
        return (FrameLayout.LayoutParams) controller.get().findViewById(R.id.imageView8).getLayoutParams();
    }

    /**
     * Compares all four values in a single assert, so a failure shows width, height, top and left
     * together.
     */
    private static void assertLayout(FrameLayout.LayoutParams params, int width, int height, int top, int left) {
        assertArrayEquals(new int[] {width, height, top, left},
                new int[] {params.width, params.height, params.topMargin, params.leftMargin});
    }

    // The about text shows, the checkbox stores "ownkey" and enables the field, the field stores "ownkeytext".
    @Test
    public void aboutScreenShowsTextAndStoresOwnKey() {
        AboutActivity about = openFromRow(AboutActivity.class, "about");
        ViewGroup column = column(about);
        assertEquals(about.getString(R.string.abouttext), ((TextView) column.getChildAt(0)).getText().toString());
        assertFalse(about.ownKeyText.isEnabled());
        // Child 1 is the checkbox that stores ownkey and enables the key field.
        column.getChildAt(1).performClick();
        assertTrue(preferences().getBoolean("ownkey", false));
        assertTrue(about.ownKeyText.isEnabled());
        // The field stores its text as ownkeytext while it is being typed, without any confirm
        // step.
        about.ownKeyText.setText("my-key");
        assertEquals("my-key", preferences().getString("ownkeytext", null));
        column.getChildAt(1).performClick();
        assertFalse(preferences().getBoolean("ownkey", true));
        assertFalse(about.ownKeyText.isEnabled());
    }

    // A picked image is fitted to the screen, moved, and saved as files/ownimg (JPEG) with its size and margins.
    @Test
    public void backgroundScreenSavesPickedImageAndItsPlacement() throws Exception {
        // A 160x120 image on the 320x470 screen fits to 627x470 with left margin -153, as in
        // backgroundFitsPickedImageToScreen.
        ActivityController<BackgroundActivity> controller = openBackground();
        BackgroundActivity screen = controller.get();
        pickImage(controller, 160, 120);
        // Down adds 10 to the top margin, so bgtop is saved as 10.
        screen.findViewById(R.id.down_button).performClick();
        screen.findViewById(R.id.set_button).performClick();
        File saved = new File(application.getFilesDir(), "ownimg");
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(2, in.read(head));
        }
        // The first two bytes are the JPEG start-of-image marker, so the image is saved in JPEG
        // form whatever its file name.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);
        assertEquals(saved.getPath(), preferences().getString("background", null));
        // The saved size and margins are the fitted layout after the move: 627x470, top 10, left
        // -153.
        assertEquals(627, preferences().getInt("bgwidth", 0));
        assertEquals(470, preferences().getInt("bgheight", 0));
        assertEquals(10, preferences().getInt("bgtop", 0));
        assertEquals(-153, preferences().getInt("bgleft", 0));
        assertTrue(screen.isFinishing());
    }

    // The ringtone picker is opened for notification sounds and its pick is stored as "gongsound".
    @Test
    public void beepScreenStoresPickedRingtone() {
        // With the permission granted the screen opens the ringtone picker at once.
        shadowOf(application).grantPermissions(READ_EXTERNAL_STORAGE);
        BeepActivity beep = openFromRow(BeepActivity.class, "beepsound");
        Intent picker = shadowOf(beep).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        // No sound is stored yet, so the picker is given no existing Uri to preselect.
        assertFalse(picker.hasExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // The picked Uri is stored as its string form in gongsound, and the screen closes.
        shadowOf(beep).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), preferences().getString("gongsound", null));
        assertTrue(beep.isFinishing());
    }

    // The beep checkbox stores "1" and shows the pickers; the pickers store chasstartbeep/chasstopbeep.
    @Test
    public void beepTimerScreenStoresWindow() {
        // The checkbox is child 0 and the start and stop pickers are children 2 and 4.
        ViewGroup column = column(openFromRow(BeepTimerActivity.class, "timetostartbeep"));
        TimePicker start = (TimePicker) column.getChildAt(2);
        TimePicker stop = (TimePicker) column.getChildAt(4);
        // Before the checkbox is checked the pickers are hidden.
        assertEquals(View.INVISIBLE, start.getVisibility());
        column.getChildAt(0).performClick();
        assertEquals("1", preferences().getString("timetostartbeep", null));
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());
        // The beep pickers store only hours; their minutes are not stored.
        start.setHour(6);
        stop.setHour(23);
        assertEquals(6, preferences().getInt("chasstartbeep", -1));
        assertEquals(23, preferences().getInt("chasstopbeep", -1));
    }

    // The start checkbox stores "1" and shows the pickers; the pickers store chasstart/minstart, chasstop/minstop.
    @Test
    public void timerScreenStoresStartWindow() {
        // Same layout as the beep screen, but here both hour and minute are stored for start and
        // stop.
        ViewGroup column = column(openFromRow(TimerActivity.class, "timetostart"));
        TimePicker start = (TimePicker) column.getChildAt(2);
        TimePicker stop = (TimePicker) column.getChildAt(4);
        assertEquals(View.INVISIBLE, stop.getVisibility());
        column.getChildAt(0).performClick();
        assertEquals("1", preferences().getString("timetostart", null));
        assertEquals(View.VISIBLE, start.getVisibility());
        start.setHour(21);
        start.setMinute(15);
        stop.setHour(6);
        stop.setMinute(45);
        assertEquals(21, preferences().getInt("chasstart", -1));
        assertEquals(15, preferences().getInt("minstart", -1));
        assertEquals(6, preferences().getInt("chasstop", -1));
        assertEquals(45, preferences().getInt("minstop", -1));
    }

    // Both window screens open from stored values, and unchecking stores "0" and hides the pickers.
    @Test
    public void timeWindowScreensRestoreStoredValuesAndUncheckHides() {
        // ampm is stored as true, and the asserts below expect the pickers in 24-hour view with it
        // set.
        preferences().edit().putString("timetostart", "1").putString("timetostartbeep", "1")
                .putInt("chasstart", 20).putInt("minstart", 30).putInt("chasstop", 5).putInt("minstop", 10)
                .putInt("chasstartbeep", 9).putInt("chasstopbeep", 18).putBoolean("ampm", true).commit();
        // The beep screen stores no minutes, so its pickers open at minute 0.
        int[][] expected = {{20, 30, 5, 10}, {9, 0, 18, 0}};
        String[] keys = {"timetostart", "timetostartbeep"};
        Activity[] screens = {openFromRow(TimerActivity.class, keys[0]), openFromRow(BeepTimerActivity.class, keys[1])};
        for (int i = 0; i < 2; i++) {
            ViewGroup column = column(screens[i]);
            CheckBox checkBox = (CheckBox) column.getChildAt(0);
            TimePicker start = (TimePicker) column.getChildAt(2);
            TimePicker stop = (TimePicker) column.getChildAt(4);
            assertTrue(checkBox.isChecked());
            // With ampm stored as true, the pickers open in 24-hour view.
            assertTrue(start.is24HourView());
            assertArrayEquals(expected[i], new int[] {start.getHour(), start.getMinute(), stop.getHour(), stop.getMinute()});
            checkBox.performClick();
            assertEquals("0", preferences().getString(keys[i], null));
            assertEquals(View.INVISIBLE, start.getVisibility());
            assertEquals(View.INVISIBLE, stop.getVisibility());
        }
    }

    // The sample size is the power of two that keeps the decoded side at or above the target; on a screen taller
    // than 1024 only images taller than the screen are subsampled, by height.
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void sampleSizeRuleSubsamplesOnlyOversizedImages() throws Exception {
        // Only outHeight and outWidth are set, which is all the two static helpers read here.
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // Each case is {side, target, sample}: 4000 over 1000 gives 4 (4000 / 4 = 1000 is still at
        // or above the target), while 1999 gives 1 because 1999 / 2 = 999 would fall below it.
        int[][] heightCases = {{4000, 1000, 4}, {2000, 1000, 2}, {1999, 1000, 1}, {1000, 1000, 1}, {300, 470, 1}};
        for (int[] sample : heightCases) {
            options.outHeight = sample[0];
            options.outWidth = sample[0];
            // The height and width helpers follow the same rule on their own side.
            assertEquals(sample[2], BackgroundActivity.calculateHeightSampleSize(options, sample[1]));
            assertEquals(sample[2], BackgroundActivity.calculateWidthSampleSize(options, sample[1]));
        }
        // This test's qualifiers give a 1080x1920 pixel screen, which is taller than 1024.
        ActivityController<BackgroundActivity> tall = openBackground();
        // The 2400-pixel side is taller than 1920, so the image is decoded with a sample of 2
        // (width 500 becomes 250); the view is widened to 1080, giving height 1080 * 2400 / 500 =
        // 5184 and top -(5184 - 1920) / 2 = -1632.
        assertLayout(pickImage(tall, 500, 2400), 1080, 5184, -1632, 0);
        assertEquals(250, tall.get().backgroundBitmap.getWidth());
        ActivityController<BackgroundActivity> wide = openBackground();
        // 1000 is not taller than the screen, so on this tall screen even a 3000-wide image keeps
        // its full width.
        pickImage(wide, 3000, 1000);
        assertEquals(3000, wide.get().backgroundBitmap.getWidth());
    }

    // onResume fits the picked image to the 320x470 screen: widened, then heightened, or shrunk, and centred by margins;
    // on a short screen an image wider than 1024 is subsampled by width.
    @Test
    public void backgroundFitsPickedImageToScreen() throws Exception {
        // Wider than tall: the height is set to 470 and the width to 470 * 160 / 120 = 626.7,
        // stored as 627; the left margin is -(627 - 320) / 2 = -153.5, stored as -153.
        assertLayout(pickImage(openBackground(), 160, 120), 627, 470, 0, -153);
        // Taller than wide: the width is set to 320, giving height 640 and top -(640 - 470) / 2 =
        // -85.
        assertLayout(pickImage(openBackground(), 100, 200), 320, 640, -85, 0);
        // Larger than the screen: a square is shrunk to the 470 height and centred with left -(470
        // - 320) / 2 = -75.
        assertLayout(pickImage(openBackground(), 1000, 1000), 470, 470, 0, -75);
        ActivityController<BackgroundActivity> wide = openBackground();
        // A width of 1100 is over 1024 on this short screen, so it is decoded at half width (550);
        // the layout is 470 * 1100 / 300 = 1723 wide with left -(1723 - 320) / 2 = -701.
        assertLayout(pickImage(wide, 1100, 300), 1723, 470, 0, -701);
        assertEquals(550, wide.get().backgroundBitmap.getWidth());
    }

    // Plus and minus scale by the aspect ratio (minus stops below 50), the arrows move the image 10 pixels.
    @Test
    public void backgroundButtonsZoomAndMoveImage() throws Exception {
        ActivityController<BackgroundActivity> controller = openBackground();
        BackgroundActivity screen = controller.get();
        FrameLayout.LayoutParams params = pickImage(controller, 160, 120);
        // Plus turns 627x470 into 640x480 and leaves the margins unchanged; minus brings it back
        // to 627x470.
        screen.onClickPlus(null);
        assertLayout(params, 640, 480, 0, -153);
        screen.onClickMinus(null);
        assertLayout(params, 627, 470, 0, -153);
        // Up, up and down leave the top at -10; left, right and right move the left margin from
        // -153 to -143.
        screen.findViewById(R.id.up_button).performClick();
        screen.findViewById(R.id.up_button).performClick();
        screen.findViewById(R.id.down_button).performClick();
        screen.findViewById(R.id.left_button).performClick();
        screen.findViewById(R.id.right_button).performClick();
        screen.findViewById(R.id.right_button).performClick();
        assertLayout(params, 627, 470, -10, -143);
        // The params object is the live layout of the image view, so setting it directly sets up
        // the lower-limit case.
        params.width = 40;
        params.height = 100;
        // At 40x100 minus leaves the size unchanged, while plus gives 50x125, keeping the 40:100
        // ratio.
        screen.onClickMinus(null);
        assertLayout(params, 40, 100, -10, -143);
        screen.onClickPlus(null);
        assertLayout(params, 50, 125, -10, -143);
    }

    // A failed save resets "background" to "0" and "ownbackground" to false and still closes the screen.
    @Test
    public void backgroundSaveErrorResetsStoredBackground() {
        // Old values are stored so the test can show that the failure overwrites them.
        preferences().edit().putString("background", "/old").putBoolean("ownbackground", true).commit();
        // A directory at files/ownimg, holding a child, stands where the image file would be
        // written, so the save fails.
        File blocker = new File(application.getFilesDir(), "ownimg/keep");
        assertTrue(blocker.mkdirs());
        BackgroundActivity screen = openBackground().get();
        // Set is pressed without any picked image; the save still fails, a toast starting with
        // saveimageerror is shown, and the screen closes.
        screen.findViewById(R.id.set_button).performClick();
        assertEquals("0", preferences().getString("background", null));
        assertFalse(preferences().getBoolean("ownbackground", true));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.saveimageerror)));
        assertTrue(screen.isFinishing());
    }

    // A cancelled pick shows "nogallery", a Uri without a path shows "notimage"; both close the screen.
    @Test
    public void backgroundCancelledOrPathlessPickFinishes() {
        String[] toasts = {application.getString(R.string.nogallery), application.getString(R.string.notimage)};
        // The first pick is cancelled with no data, and the second returns a "file:" Uri that has
        // no path.
        Intent[] results = {null, new Intent().setData(Uri.parse("file:"))};
        for (int i = 0; i < 2; i++) {
            BackgroundActivity screen = openBackground().get();
            Intent pick = shadowOf(screen).getNextStartedActivity();
            // Each run opens a new screen and answers its own gallery intent.
            shadowOf(screen).receiveResult(pick, i == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, results[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(screen.isFinishing());
        }
    }

    // The stored sound is preselected; a cancelled or empty pick keeps "gongsound" and shows "nosound".
    @Test
    public void beepScreenKeepsSoundWhenNothingPicked() {
        // A stored gongsound is passed to the picker as the existing Uri, so it is preselected.
        preferences().edit().putString("gongsound", "content://media/internal/audio/media/3").commit();
        shadowOf(application).grantPermissions(READ_EXTERNAL_STORAGE);
        BeepActivity beep = openFromRow(BeepActivity.class, "beepsound");
        Intent picker = shadowOf(beep).getNextStartedActivity();
        assertEquals(Uri.parse("content://media/internal/audio/media/3"),
                picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        // Cancelling shows nosound; an OK result without a picked Uri shows it again, giving two
        // toasts in all.
        shadowOf(beep).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(beep.getString(R.string.nosound), ShadowToast.getTextOfLatestToast());
        shadowOf(beep).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(2, ShadowToast.shownToastCount());
        // Neither result changes the stored sound.
        assertEquals("content://media/internal/audio/media/3", preferences().getString("gongsound", null));
        assertTrue(beep.isFinishing());
    }

    // Without read-storage permission both pickers only request it and open nothing until it is granted.
    @Test
    public void pickerScreensOnlyRequestPermissionWhenNotGranted() {
        Class<?>[] screens = {BackgroundActivity.class, BeepActivity.class};
        String[] keys = {"background", "beepsound"};
        // Each screen uses its own permission request code, 105 for the background screen and 155
        // for the beep screen.
        int[] requestCodes = {105, 155};
        String[] pickerActions = {Intent.ACTION_PICK, RingtoneManager.ACTION_RINGTONE_PICKER};
        for (int i = 0; i < 2; i++) {
            Activity screen = openFromRow(screens[i].asSubclass(Activity.class), keys[i]);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(requestCodes[i], request.requestCode);
            assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE}, request.requestedPermissions);
            // Requesting the permission is seen as one started activity with the system's request
            // action, and nothing else is started after it.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());
            assertNull(shadowOf(screen).getNextStartedActivity());
            // The background screen's image view is absent, so no layout was set up while the
            // permission was missing.
            assertNull(screen.findViewById(R.id.imageView8));
            // Once the user grants it, the screen starts over and opens its picker.
            shadowOf(application).grantPermissions(READ_EXTERNAL_STORAGE);
            // Grant result 0 is PERMISSION_GRANTED; idling lets the screen restart and open its
            // picker.
            screen.onRequestPermissionsResult(requestCodes[i], request.requestedPermissions, new int[] {0});
            ShadowLooper.idleMainLooper();
            assertEquals(pickerActions[i], shadowOf(screen).getNextStartedActivity().getAction());
            // Grants stay on the shared application, so the permission is taken back before the
            // next screen opens without it.
            shadowOf(application).denyPermissions(READ_EXTERNAL_STORAGE);
        }
    }
}

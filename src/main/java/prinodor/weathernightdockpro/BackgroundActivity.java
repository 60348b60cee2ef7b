/*
 * Lets the user pick a gallery image, shows it sized to cover the screen, lets them shift and
 * resize it, then saves it as the app's background. onCreate sets up an immersive window, starts
 * the ACTION_PICK picker and inflates the layout. onActivityResult decodes the chosen file into
 * backgroundBitmap, downsampling large images. The onResume that follows puts that bitmap into
 * imageView8 and computes a cover size and centring margins. The arrow and plus/minus handlers
 * then edit imageView8's FrameLayout params in place, and onClick5 writes the shown bitmap to
 * internal storage and its size and margins to the default shared preferences before finishing.
 */
package prinodor.weathernightdockpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BackgroundActivity extends Activity {
    /** Sticky immersive full screen: status and navigation bars hidden, layout drawn beneath them. */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Decoded picked image, written by onActivityResult and read by onResume, which Android runs
     * after the result when the activity returns to the front. It stays null until a pick is
     * decoded.
     */
    Bitmap backgroundBitmap;

    /**
     * Returns the largest power of two p for which outHeight / p is still at least reqHeight, or 1
     * when the image is no taller than reqHeight; options must already hold bounds from an
     * inJustDecodeBounds decode. Example: outHeight 4000 with reqHeight 1000 halves to 2000, then
     * p goes 1, 2, 4 and stops when 2000 / 4 = 500 falls below 1000, so 4 is returned and the
     * decode comes out 1000 high.
     */
    public static int calculateHeightSampleSize(BitmapFactory.Options options, int reqHeight) {
        int powerOf2 = 1;
        int height = options.outHeight;
        if (height > reqHeight) {
            height /= 2;
            while (height / powerOf2 >= reqHeight) {
                powerOf2 *= 2;
            }
        }
        return powerOf2;
    }

    /**
     * Same search as calculateHeightSampleSize, applied to outWidth. Example: outWidth 2000 with
     * reqWidth 600 halves to 1000; 1000 / 1 passes so p becomes 2, and 1000 / 2 = 500 is below
     * 600, so 2 is returned.
     */
    public static int calculateWidthSampleSize(BitmapFactory.Options options, int reqWidth) {
        int powerOf2 = 1;
        int width = options.outWidth;
        if (width > reqWidth) {
            width /= 2;
            while (width / powerOf2 >= reqWidth) {
                powerOf2 *= 2;
            }
        }
        return powerOf2;
    }

    /**
     * Resolves a picked content Uri to a file path by reading the _data column of the first row
     * the content resolver returns; if the query gives no cursor, the Uri's own path is used. The
     * string "0" marks failure: it is returned on any throwable and on a null path, and callers
     * compare against it.
     */
    private String getFilePathFromUri(Uri selectedImageUri) {
        String filePath = "0";
        try {
            Cursor cursor = getContentResolver().query(selectedImageUri, null, null, null, null);
            if (cursor == null) {
                filePath = selectedImageUri.getPath();
            } else {
                try {
                    cursor.moveToFirst();
                    filePath = cursor.getString(cursor.getColumnIndex("_data"));
                } finally {
                    // Closed in finally so the cursor is released even when there is no row or the
                    // column is missing and getString throws.
                    cursor.close();
                }
            }
        } catch (Throwable th) {
            filePath = "0";
        }
        if (filePath == null) {
            return "0";
        }
        return filePath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the picker started in onCreate.
        if (requestCode == 1) {
            Toast toast;
            int maxHeight;
            try {
                if (resultCode == RESULT_OK) {
                    maxHeight = 1000;
                    Display display = getWindowManager().getDefaultDisplay();
                    DisplayMetrics realOutMetrics = new DisplayMetrics();
                    int realHeight = 0;
                    int realWidth = 0;
                    // getRealMetrics gives the full panel size including system bars; on older
                    // releases the sizes are read by reflection and stay 0 if that fails.
                    if (Build.VERSION.SDK_INT > 16) {
                        display.getRealMetrics(realOutMetrics);
                        realHeight = realOutMetrics.heightPixels;
                        realWidth = realOutMetrics.widthPixels;
                    } else {
                        try {
                            realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                            realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                        } catch (Throwable th) {
                        }
                    }
                    int maxWidth;
                    // Downsampling targets: a screen side above 1024 pixels is capped at 1000, and
                    // a smaller side is used as is. On a 1080x1920 screen both targets become
                    // 1000.
                    if (realHeight > 1024) {
                        maxHeight = 1000;
                    } else {
                        maxHeight = realHeight;
                    }
                    if (realWidth > 1024) {
                        maxWidth = 1000;
                    } else {
                        maxWidth = realWidth;
                    }
                    FrameLayout.LayoutParams bgImgLayoutParam = (FrameLayout.LayoutParams) ((ImageView) findViewById(R.id.imageView8)).getLayoutParams();
                    // The preview view is first sized to the whole screen; onResume later replaces
                    // this with the image's cover size.
                    bgImgLayoutParam.width = realWidth;
                    bgImgLayoutParam.height = realHeight;
                    ((ImageView) findViewById(R.id.imageView8)).setLayoutParams(bgImgLayoutParam);
                    Uri imageUri = data.getData();
                    // Only a resolvable path can be decoded; otherwise control falls through to
                    // the notimage toast and the activity finishes. The path is resolved again for
                    // every decode, so the content resolver is queried each time.
                    if (!getFilePathFromUri(imageUri).equals("0")) {
                        try {
                            boolean isDownsampled = false;
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            // The first pass reads only outWidth and outHeight, so the sample size
                            // can be chosen without allocating pixels.
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(getFilePathFromUri(imageUri), opts);
                            int height = opts.outHeight;
                            int width = opts.outWidth;
                            // Tall screens downsample by height only when the image is taller than
                            // the screen; smaller screens downsample by width once the image is
                            // wider than 1024. Example: a 1080x1920 screen and a 3000x4000 image
                            // give inSampleSize 4 and a 750x1000 bitmap. On a tall screen, an
                            // image no taller than the screen is decoded at full size below,
                            // whatever its width.
                            if (realHeight > 1024) {
                                if (height > realHeight) {
                                    isDownsampled = true;
                                    opts.inSampleSize = calculateHeightSampleSize(opts, maxHeight);
                                    opts.inJustDecodeBounds = false;
                                    this.backgroundBitmap = BitmapFactory.decodeFile(getFilePathFromUri(imageUri), opts);
                                }
                            } else if (width > 1024) {
                                isDownsampled = true;
                                opts.inSampleSize = calculateWidthSampleSize(opts, maxWidth);
                                opts.inJustDecodeBounds = false;
                                this.backgroundBitmap = BitmapFactory.decodeFile(getFilePathFromUri(imageUri), opts);
                            }
                            // A successful decode returns without finishing, so the user can place
                            // the image; onResume then shows it.
                            if (!isDownsampled) {
                                this.backgroundBitmap = BitmapFactory.decodeFile(getFilePathFromUri(imageUri));
                                return;
                            }
                            return;
                        } catch (Throwable th) {
                            // Any decode failure, including running out of memory, only shows this
                            // toast and keeps the activity open with no bitmap.
                            Toast.makeText(getApplicationContext(), "error calculate bitmap", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // Reached when the path is "0"; the toast is shown and the activity finished
                    // after this try block.
                    toast = Toast.makeText(getApplicationContext(), R.string.notimage, Toast.LENGTH_LONG);
                } else {
                    // A cancelled or failed pick also ends the activity, since there is nothing to
                    // edit.
                    toast = Toast.makeText(getApplicationContext(), R.string.nogallery, Toast.LENGTH_LONG);
                }
            } catch (Throwable th) {
                Log.e("WNDPro", "Gallery access error");
                Toast.makeText(this, R.string.nogallery, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                toast.show();
                finish();
                return;
            } catch (Throwable th) {
                Log.e("WNDPro", "Gallery access error");
                Toast.makeText(this, R.string.nogallery, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves the shown image as JPEG at quality 85 to "ownimg" in the app's files directory,
     * replacing any earlier file. It then commits that path and the view's width, height, top and
     * left margins under background, bgwidth, bgheight, bgtop and bgleft. The file keeps the
     * decoded bitmap's pixel size, while bgwidth and bgheight keep the on-screen size, so the two
     * can differ. On any error, background is reset to "0" and ownbackground to false.
     */
    public void onClick5(View view) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) findViewById(R.id.imageView8)).getDrawable()).getBitmap();
        File f = new File(getFilesDir(), "ownimg");
        if (f.exists()) {
            f.delete();
        }
        try {
            OutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();
            // Recycled only after compress and flush, once the pixels have been written out.
            if (bitmap != null) {
                bitmap.recycle();
            }
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("background", getFilesDir() + "/ownimg").commit();
            FrameLayout.LayoutParams bgImgLayoutParam = (FrameLayout.LayoutParams) ((ImageView) findViewById(R.id.imageView8)).getLayoutParams();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("bgwidth", bgImgLayoutParam.width).commit();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("bgheight", bgImgLayoutParam.height).commit();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("bgtop", bgImgLayoutParam.topMargin).commit();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("bgleft", bgImgLayoutParam.leftMargin).commit();
        } catch (Throwable th) {
            Toast.makeText(getApplicationContext(), getText(R.string.saveimageerror) + "\n" + th.getMessage(), Toast.LENGTH_LONG).show();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("background", "0").commit();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("ownbackground", false).commit();
        }
        // Pauses the UI thread for 500 ms, then gives the view the bundled bg drawable so it no
        // longer holds the recycled bitmap.
        SystemClock.sleep(500);
        ((ImageView) findViewById(R.id.imageView8)).setImageResource(R.drawable.bg);
        try {
            // Recycling an already recycled bitmap is allowed; the catch covers a null bitmap
            // whose compress already failed.
            bitmap.recycle();
        } catch (Exception e) {
        }
        finish();
    }

    /**
     * Each arrow handler moves imageView8 by 10 pixels by changing one margin of its FrameLayout
     * params and reapplying them; here topMargin grows. Any failure is ignored, leaving the
     * position unchanged.
     */
    public void onClickDown(View view) {
        try {
            FrameLayout.LayoutParams bgImgLayoutParam = (FrameLayout.LayoutParams) ((ImageView) findViewById(R.id.imageView8)).getLayoutParams();
            bgImgLayoutParam.topMargin += 10;
            ((ImageView) findViewById(R.id.imageView8)).setLayoutParams(bgImgLayoutParam);
        } catch (Throwable th) {
        }
    }

    /**
     * Same step as onClickDown, with leftMargin reduced by 10.
     */
    public void onClickLeft(View view) {
        try {
            FrameLayout.LayoutParams bgImgLayoutParam = (FrameLayout.LayoutParams) ((ImageView) findViewById(R.id.imageView8)).getLayoutParams();
            bgImgLayoutParam.leftMargin -= 10;
            ((ImageView) findViewById(R.id.imageView8)).setLayoutParams(bgImgLayoutParam);
        } catch (Throwable th) {
        }
    }

    /**
     * Shrinks the shorter side by 10 pixels and the longer side by the aspect ratio times 10,
     * rounded, so the shape roughly holds. Example: 1080x1920 has a ratio of 1.778, so it becomes
     * 1070 by 1920 - 18 = 1902. Nothing changes once either side is below 50, which keeps both
     * sizes positive.
     */
    public void onClickMinus(View view) {
        try {
            FrameLayout.LayoutParams bgImgLayoutParam = (FrameLayout.LayoutParams) ((ImageView) findViewById(R.id.imageView8)).getLayoutParams();
            int imageHeight = bgImgLayoutParam.height;
            int imageWidth = bgImgLayoutParam.width;
            if (imageHeight >= 50 && imageWidth >= 50) {
                float aspRatio;
                if (imageHeight > imageWidth) {
                    aspRatio = ((float) imageHeight) / ((float) imageWidth);
                    bgImgLayoutParam.width -= 10;
                    bgImgLayoutParam.height -= Math.round(aspRatio * 10.0f);
                } else {
                    aspRatio = ((float) imageWidth) / ((float) imageHeight);
                    bgImgLayoutParam.width -= Math.round(aspRatio * 10.0f);
                    bgImgLayoutParam.height -= 10;
                }
                ((ImageView) findViewById(R.id.imageView8)).setLayoutParams(bgImgLayoutParam);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Mirror of onClickMinus with no upper limit: 1080x1920 grows to 1090x1938.
     */
    public void onClickPlus(View view) {
        try {
            FrameLayout.LayoutParams bgImgLayoutParam = (FrameLayout.LayoutParams) ((ImageView) findViewById(R.id.imageView8)).getLayoutParams();
            int imageHeight = bgImgLayoutParam.height;
            int imageWidth = bgImgLayoutParam.width;
            float aspRatio;
            if (imageHeight > imageWidth) {
                aspRatio = ((float) imageHeight) / ((float) imageWidth);
                bgImgLayoutParam.width += 10;
                bgImgLayoutParam.height += Math.round(aspRatio * 10.0f);
            } else {
                aspRatio = ((float) imageWidth) / ((float) imageHeight);
                bgImgLayoutParam.width += Math.round(aspRatio * 10.0f);
                bgImgLayoutParam.height += 10;
            }
            ((ImageView) findViewById(R.id.imageView8)).setLayoutParams(bgImgLayoutParam);
        } catch (Throwable th) {
        }
    }

    /**
     * Same step as onClickLeft in the other direction, with leftMargin increased by 10.
     */
    public void onClickRight(View view) {
        try {
            FrameLayout.LayoutParams bgImgLayoutParam = (FrameLayout.LayoutParams) ((ImageView) findViewById(R.id.imageView8)).getLayoutParams();
            bgImgLayoutParam.leftMargin += 10;
            ((ImageView) findViewById(R.id.imageView8)).setLayoutParams(bgImgLayoutParam);
        } catch (Throwable th) {
        }
    }

    /**
     * Same step as onClickDown in the other direction, with topMargin reduced by 10.
     */
    public void onClickUp(View view) {
        try {
            FrameLayout.LayoutParams bgImgLayoutParam = (FrameLayout.LayoutParams) ((ImageView) findViewById(R.id.imageView8)).getLayoutParams();
            bgImgLayoutParam.topMargin -= 10;
            ((ImageView) findViewById(R.id.imageView8)).setLayoutParams(bgImgLayoutParam);
        } catch (Throwable th) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without read permission the layout is not set yet; only the permission request with
        // code 105 is made, and onRequestPermissionsResult rebuilds the screen once it is granted.
        if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Each window setting sits in its own try, so a feature the platform rejects does not
            // stop the rest; the feature requests also have to come before setContentView below.
            try {
                getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            } catch (Throwable th) {
            }
            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            } catch (Throwable th) {
            }
            try {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Throwable th) {
            }
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Throwable th) {
            }
            try {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Throwable th) {
            }
            // Each setSystemUiVisibility call replaces the whole flag set, so LOW_PROFILE
            // overrides FULLSCREEN here, and IMMERSIVE_FLAGS overrides both when a navigation bar
            // is found.
            try {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            } catch (Throwable th) {
            }
            try {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } catch (Throwable th) {
            }
            try {
                if (getNavigationBarHeight() > 0 || getNavigationBarWidth() > 0) {
                    getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
                }
            } catch (Throwable th) {
            }
            // The picker is launched before the layout is inflated; its result arrives through
            // onActivityResult with request code 1.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 1);
            } catch (Throwable th) {
                Toast.makeText(getApplicationContext(), "No access to Gallery", Toast.LENGTH_SHORT).show();
            }
            setContentView(R.layout.activity_background);
            // The set button takes the navigation bar's height, and negative bottom and right
            // margins stretch the control area under the hidden bar; for example, a 126-pixel bar
            // gives bottomMargin -126.
            FrameLayout.LayoutParams targetParam = (FrameLayout.LayoutParams) ((Button) findViewById(R.id.set_button)).getLayoutParams();
            if (getNavigationBarHeight() > 0) {
                targetParam.height = getNavigationBarHeight();
            }
            ((Button) findViewById(R.id.set_button)).setLayoutParams(targetParam);
            if (getNavigationBarHeight() > 0) {
                FrameLayout bgImgContolFlay = (FrameLayout) findViewById(R.id.bgImgFlay);
                FrameLayout.LayoutParams bgImgContolFlayparam = (FrameLayout.LayoutParams) bgImgContolFlay.getLayoutParams();
                bgImgContolFlayparam.bottomMargin = 0 - getNavigationBarHeight();
                bgImgContolFlay.setLayoutParams(bgImgContolFlayparam);
            }
            if (getNavigationBarWidth() > 0) {
                FrameLayout bgImgContolFlay = (FrameLayout) findViewById(R.id.bgImgFlay);
                FrameLayout.LayoutParams bgImgContolFlayparam = (FrameLayout.LayoutParams) bgImgContolFlay.getLayoutParams();
                bgImgContolFlayparam.rightMargin = 0 - getNavigationBarWidth();
                bgImgContolFlay.setLayoutParams(bgImgContolFlayparam);
            }
            ((Button) findViewById(R.id.left_button)).setText(Character.toString('<'));
            ((Button) findViewById(R.id.right_button)).setText(Character.toString('>'));
            ((Button) findViewById(R.id.up_button)).setText(Character.toString('^'));
            ((Button) findViewById(R.id.down_button)).setText(Character.toString('v'));
            ((Button) findViewById(R.id.down_button)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/PTSansB.ttf"));
            ((Button) findViewById(R.id.up_button)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/PTSansB.ttf"));
            ((Button) findViewById(R.id.left_button)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/PTSansB.ttf"));
            ((Button) findViewById(R.id.right_button)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/PTSansB.ttf"));
            ((FrameLayout) findViewById(R.id.bgImgFlay)).setOnClickListener(new View.OnClickListener() {

                // Hides the set button again a few seconds after it was shown
                class HideButtonTimer extends CountDownTimer {
                    HideButtonTimer(long millisInFuture, long countDownInterval) {
                        super(millisInFuture, countDownInterval);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // Fades the set button out over 500 ms and reapplies the immersive flags
                        // when a navigation bar exists. It then makes the image area clickable
                        // again so the next tap can show the button.
                        Animation animation = new AlphaAnimation(1.0f, 0.0f);
                        animation.setDuration(500);
                        ((Button) findViewById(R.id.set_button)).setAnimation(animation);
                        ((Button) findViewById(R.id.set_button)).setVisibility(View.INVISIBLE);
                        if (getNavigationBarHeight() > 0 || getNavigationBarWidth() > 0) {
                            getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
                        }
                        ((FrameLayout) findViewById(R.id.bgImgFlay)).requestFocus();
                        ((FrameLayout) findViewById(R.id.bgImgFlay)).setClickable(true);
                    }
                }

                @Override
                public void onClick(View v) {
                    // Taps act only while the button is hidden, and the area is made unclickable
                    // until the timer ends, so repeated taps cannot start overlapping timers.
                    if (((Button) findViewById(R.id.set_button)).getVisibility() == View.INVISIBLE) {
                        try {
                            // Below API 19, or when the centersetings preference is true, the
                            // button is moved to the centre, taking the navigation bar's height
                            // when a bar exists.
                            if (Build.VERSION.SDK_INT < 19 || PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("centersetings", false)) {
                                FrameLayout.LayoutParams centralParam = (FrameLayout.LayoutParams) ((Button) findViewById(R.id.set_button)).getLayoutParams();
                                centralParam.gravity = Gravity.CENTER;
                                if (getNavigationBarHeight() > 0) {
                                    centralParam.height = getNavigationBarHeight();
                                }
                                ((Button) findViewById(R.id.set_button)).setLayoutParams(centralParam);
                            }
                        } catch (Throwable th) {
                            Log.e("WNDock", th.getMessage());
                        }
                        ((Button) findViewById(R.id.set_button)).setVisibility(View.VISIBLE);
                        Animation animation = new AlphaAnimation(0.0f, 1.0f);
                        animation.setDuration(500);
                        ((Button) findViewById(R.id.set_button)).startAnimation(animation);
                        ((FrameLayout) findViewById(R.id.bgImgFlay)).setClickable(false);
                        // Three seconds later HideButtonTimer.onFinish hides the button; the
                        // one-second ticks do nothing.
                        new HideButtonTimer(3000, 1000).start();
                    }
                }
            });
            return;
        }
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 105);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for request 105 triggers recreate, which reruns onCreate through the
        // permission check. A denial or empty result leaves the activity as it is, with no layout.
        if (requestCode == 105 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    /**
     * Shows backgroundBitmap in imageView8 and sizes the view to cover the whole screen at the
     * image's aspect ratio, centring any overflow with negative margins. While backgroundBitmap is
     * still null, as on the resume before a pick returns, getWidth throws and the catch skips the
     * sizing. Each resume recomputes width and height from the bitmap, which replaces earlier plus
     * and minus changes.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            FrameLayout.LayoutParams bgImgLayoutParam = (FrameLayout.LayoutParams) ((ImageView) findViewById(R.id.imageView8)).getLayoutParams();
            ((ImageView) findViewById(R.id.imageView8)).setLayoutParams(bgImgLayoutParam);
            ((ImageView) findViewById(R.id.imageView8)).setImageBitmap(this.backgroundBitmap);
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics realOutMetrics = new DisplayMetrics();
            int realHeight = 0;
            int realWidth = 0;
            if (Build.VERSION.SDK_INT > 16) {
                display.getRealMetrics(realOutMetrics);
                realHeight = realOutMetrics.heightPixels;
                realWidth = realOutMetrics.widthPixels;
            } else {
                try {
                    realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                    realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                } catch (Throwable th) {
                }
            }
            int imageWidth = this.backgroundBitmap.getWidth();
            int imageHeight = this.backgroundBitmap.getHeight();
            bgImgLayoutParam.width = imageWidth;
            bgImgLayoutParam.height = imageHeight;
            int previousWidth;
            int previousHeight;
            float aspRatio;
            // Step 1: an image no wider than the screen is scaled up to the screen width; if that
            // makes it taller than the screen, topMargin centres it vertically.
            if (imageWidth <= realWidth) {
                previousWidth = bgImgLayoutParam.width;
                previousHeight = bgImgLayoutParam.height;
                bgImgLayoutParam.width = realWidth;
                bgImgLayoutParam.height += Math.round((((float) imageHeight) / ((float) imageWidth)) * ((float) (bgImgLayoutParam.width - previousWidth)));
                if (bgImgLayoutParam.height > realHeight) {
                    bgImgLayoutParam.topMargin = 0 - Math.round((float) ((bgImgLayoutParam.height - realHeight) / 2));
                }
            }
            // Step 2: if the height still does not fill the screen, the height is set to the
            // screen's and the width grows proportionally, with leftMargin centring the overflow.
            // Example on 1080x1920 with a 750x1000 bitmap: step 1 gives 1080x1440, and step 2
            // gives 1440x1920 with leftMargin -(360 / 2) = -180.
            if (bgImgLayoutParam.height <= realHeight) {
                previousHeight = bgImgLayoutParam.height;
                previousWidth = bgImgLayoutParam.width;
                bgImgLayoutParam.height = realHeight;
                bgImgLayoutParam.width += Math.round((((float) imageWidth) / ((float) imageHeight)) * ((float) (realHeight - previousHeight)));
                if (bgImgLayoutParam.width > realWidth) {
                    bgImgLayoutParam.leftMargin = 0 - Math.round((float) ((bgImgLayoutParam.width - realWidth) / 2));
                }
            }
            // Step 3: an image larger than the screen on both sides skipped steps 1 and 2. Its
            // width drops to the screen width and its height by the same ratio, then it is centred
            // vertically or stretched to full height as in step 2. Example: 2000x3000 on 1080x1920
            // becomes 1080x1620, then 1280x1920 with leftMargin -100.
            if (imageWidth > realWidth && imageHeight > realHeight) {
                aspRatio = ((float) imageHeight) / ((float) imageWidth);
                bgImgLayoutParam.width = realWidth;
                bgImgLayoutParam.height -= Math.round(aspRatio * ((float) (imageWidth - realWidth)));
                if (bgImgLayoutParam.height > realHeight) {
                    bgImgLayoutParam.topMargin = 0 - Math.round((float) ((bgImgLayoutParam.height - realHeight) / 2));
                }
                if (bgImgLayoutParam.height <= realHeight) {
                    previousHeight = bgImgLayoutParam.height;
                    previousWidth = bgImgLayoutParam.width;
                    bgImgLayoutParam.height = realHeight;
                    bgImgLayoutParam.width += Math.round((((float) imageWidth) / ((float) imageHeight)) * ((float) (realHeight - previousHeight)));
                    if (bgImgLayoutParam.width > realWidth) {
                        bgImgLayoutParam.leftMargin = 0 - Math.round((float) ((bgImgLayoutParam.width - realWidth) / 2));
                    }
                }
            }
            ((ImageView) findViewById(R.id.imageView8)).setLayoutParams(bgImgLayoutParam);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied whenever the window regains focus, such as when the picker closes; unlike
            // onCreate, this does not check for a navigation bar first.
            getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }

    /**
     * Returns the real display height minus the height apps may use, which is the navigation bar's
     * height when the bar is at the bottom, e.g. 1920 - 1794 = 126, and 0 when there is no such
     * gap. The result is 0 if reflection fails before API 17. The test below holds exactly when
     * realHeight is not 0.
     */
    @SuppressLint({"NewApi"})
    private int getNavigationBarHeight() {
        int usableHeight = 0;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        DisplayMetrics realOutMetrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int height = metrics.heightPixels;
        int realHeight = height;
        if (Build.VERSION.SDK_INT > 16) {
            display.getRealMetrics(realOutMetrics);
            realHeight = realOutMetrics.heightPixels;
        } else {
            try {
                realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Throwable th) {
                return 0;
            }
        }
        if (realHeight - height != 0 - height) {
            usableHeight = realHeight - height;
        }
        return usableHeight;
    }

    /**
     * Same difference for widths, non-zero when the bar takes part of the screen width, as when it
     * sits at the side.
     */
    @SuppressLint({"NewApi"})
    private int getNavigationBarWidth() {
        int usableWidth = 0;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        DisplayMetrics realOutMetrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int realWidth = width;
        if (Build.VERSION.SDK_INT > 16) {
            display.getRealMetrics(realOutMetrics);
            realWidth = realOutMetrics.widthPixels;
        } else {
            try {
                realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            } catch (Throwable th) {
                return 0;
            }
        }
        if (realWidth - width != 0 - width) {
            usableWidth = realWidth - width;
        }
        return usableWidth;
    }
}

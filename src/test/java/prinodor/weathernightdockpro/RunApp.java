/*
 * Launches the app's launcher Activity in Robolectric from a plain main method and prints the text
 * of its visible views. main runs the class through JUnitCore so the Robolectric runner sets up
 * Android before launch runs; launch resolves the Activity from the launch intent and hands its
 * window to dump. Failures print their traces and exit with status 1.
 */
package prinodor.weathernightdockpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a unit test (surefire skips it by name): launches the app's launcher Activity under
 * Robolectric and prints the text on screen.
 * Usage: ./run-app.sh
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

  public static void main(String[] args) {
    Result result = new JUnitCore().run(RunApp.class);
    for (Failure f : result.getFailures()) {
      System.err.println(f.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // With no launcher activity in the manifest this intent is null and the next line throws,
    // which main reports as a failure.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> cls =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
    View root = activity.getWindow().getDecorView();
    System.out.println("Launched " + cls.getName() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    dump(root, "  ");
  }

  private static void dump(View view, String indent) {
    // A hidden or gone view is skipped together with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      // Children get the same indent, so the output is a flat list in tree order.
      for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent);
    }
  }
}

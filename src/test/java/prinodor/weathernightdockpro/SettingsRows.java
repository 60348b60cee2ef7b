package prinodor.weathernightdockpro;

import android.content.Intent;
import org.robolectric.Robolectric;

/** The intent that a settings row opens, taken from a SettingsActivity as the user sees it. */
final class SettingsRows {

    static Intent intent(String key) {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get().findPreference(key).getIntent();
    }
}

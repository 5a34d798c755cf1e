/*
 * Opens the settings screen and checks its first row: the row shows the autoplay title and lets it
 * wrap onto more than one line, and a click on the row stores autoplay as true in the default
 * shared preferences.
 */
package com.rentevex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test public void autoplaySwitchWrapsItsTitleAndStoresAClick() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs pending main-thread work so that the preference list has bound its rows before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();

        View item = list.getChildAt(0);
        TextView title = item.findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.pref_autoplay_title), title.getText().toString());
        // A limit above one line lets a long title wrap instead of being cut off.
        assertTrue(title.getMaxLines() > 1);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Autoplay is unset or false before the click, so the true read afterwards comes from the
        // click.
        assertFalse(prefs.getBoolean("autoplay", false));
        item.performClick();
        assertTrue(prefs.getBoolean("autoplay", false));
    }
}

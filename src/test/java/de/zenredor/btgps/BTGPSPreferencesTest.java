package de.zenredor.btgps;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BTGPSPreferencesTest {

    @Test
    public void mtkChipShowsTheMtkCategoryOnly() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("gpsType", "M").commit();
        BTGPSPreferences prefs = Robolectric.buildActivity(BTGPSPreferences.class).setup().get();
        assertNotNull(prefs.getSupportActionBar());
        assertNotNull(prefs.findPreference("catMTK"));
        assertNull(prefs.findPreference("catSirf"));
    }
}

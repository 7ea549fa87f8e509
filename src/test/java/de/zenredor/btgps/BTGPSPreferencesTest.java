/*
 * Robolectric tests for the BTGPSPreferences screen. They check which chip category the screen
 * shows for the stored gpsType and what its receiver and plugins entries do when tapped with
 * Bluetooth off or on. They also check how leaving the screen sets the boot receiver's enabled
 * state from startOnBoot, and how a gpsType change swaps the categories. Listeners are called
 * directly through the preference objects rather than through views, so each test exercises the
 * activity's own click and change handlers.
 */
package de.zenredor.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BTGPSPreferencesTest {

    @Test
    public void mtkChipShowsTheMtkCategoryOnly() {
        // commit rather than apply, so the value is stored before the activity reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("gpsType", "M").commit();
        // setup drives create, start and resume, so the preference tree and action bar are in
        // place when the test reads them.
        BTGPSPreferences prefs = Robolectric.buildActivity(BTGPSPreferences.class).setup().get();
        assertNotNull(prefs.getSupportActionBar());
        // With gpsType "M", the MTK category is in the tree and the SiRF one is absent.
        assertNotNull(prefs.findPreference("catMTK"));
        assertNull(prefs.findPreference("catSirf"));
    }

    @Test
    public void receiverEntryNeedsBluetoothAndPluginsEntryOpensPlugins() {
        BTGPSPreferences prefs = Robolectric.buildActivity(BTGPSPreferences.class).setup().get();
        // Bluetooth is switched off before the tap, so the entry must show a toast and start
        // nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(prefs, "btGpsDevice");
        assertEquals("Switch Bluetooth on first.", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes what it returns, so the later checks see only activities
        // started after this point.
        assertNull(shadowOf(prefs).getNextStartedActivity());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(prefs, "btGpsDevice");
        // With Bluetooth on, the same entry opens the device chooser.
        assertEquals(ChooseGPSDevice.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        click(prefs, "plugins");
        assertEquals(PluginsActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingAppliesStartOnBootToTheBootReceiver() {
        ComponentName boot = new ComponentName(RuntimeEnvironment.getApplication(), BootCompletedReceiver.class);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityController<BTGPSPreferences> screen = Robolectric.buildActivity(BTGPSPreferences.class).setup();
        ((CheckBoxPreference) screen.get().findPreference("startOnBoot")).setChecked(true);
        // The component state is checked only after pause, since leaving the screen is what
        // applies the checkbox.
        screen.pause();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));
        // Resuming first makes the next pause a fresh leave of the screen.
        screen.resume();
        ((CheckBoxPreference) screen.get().findPreference("startOnBoot")).setChecked(false);
        screen.pause();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));
    }

    @Test
    public void changingTheChipTypeSwapsTheCategories() {
        BTGPSPreferences prefs = Robolectric.buildActivity(BTGPSPreferences.class).setup().get();
        Preference gpsType = prefs.findPreference("gpsType");
        // The change listener is called directly with the new value, as the framework would call
        // it on a change.
        gpsType.getOnPreferenceChangeListener().onPreferenceChange(gpsType, "S");
        assertNotNull(prefs.findPreference("catSirf"));
        assertNull(prefs.findPreference("catMTK"));
        gpsType.getOnPreferenceChangeListener().onPreferenceChange(gpsType, "M");
        assertNotNull(prefs.findPreference("catMTK"));
        assertNull(prefs.findPreference("catSirf"));
    }

    /**
     * Runs the preference's own click listener; a missing key or listener makes it throw
     * NullPointerException.
     */
    private static void click(BTGPSPreferences prefs, String key) {
        Preference preference = prefs.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }
}

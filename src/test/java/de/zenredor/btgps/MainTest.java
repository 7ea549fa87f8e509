/*
 * Tests for the main activity. They check that its views and menu are present and that each menu
 * item opens the expected screen. They check that each missing setup step leads to the matching
 * dialog or permission request: Bluetooth off, mock location not allowed, or fine location denied.
 * They also check that the start button and setup hint follow whether a receiver is stored. Each
 * check builds a new activity, so it sees the state set just before it.
 */
package de.zenredor.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;

import de.zenredor.btgps.stubs.GpsReceiver;
import de.zenredor.btgps.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void opensWithItsViewsAndMenu() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        for (int id : new int[]{R.id.fab, R.id.gpsInfoText1, R.id.gpsInfoText2, R.id.gpsInfoText3,
                R.id.gpsInfoText4, R.id.gpsInfoText5, R.id.sattelitesView, R.id.plugin_view}) {
            assertNotNull(main.findViewById(id));
        }
        // With no receiver stored, the choose hint and the explanation are visible and the warning
        // is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.chooseGps).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.explainTextView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.samsungWarning).getVisibility());

        ShadowActivity shadow = shadowOf(main);
        // clickMenuItem runs the activity's own menu handler, and each started intent is then
        // taken off the queue with getNextStartedActivity.
        shadow.clickMenuItem(R.id.itemDonate);
        Intent donate = shadow.getNextStartedActivity();
        // The first two menu items open web pages with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals("http://www.btgps-home.example/btgps.html", donate.getDataString());
        shadow.clickMenuItem(R.id.itemGooglePlus);
        assertEquals("https://community.example/btgps", shadow.getNextStartedActivity().getDataString());
        // The preferences item opens the preferences screen directly by class.
        shadow.clickMenuItem(R.id.itemPreferences);
        assertEquals(BTGPSPreferences.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setupChecksLeadToTheirDialogOrRequest() throws Exception {
        Phone phone = new Phone();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off, Main shows the switch-Bluetooth dialog.
        assertNotNull(open().getSupportFragmentManager().findFragmentByTag("dlgSwitchBluetooth"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putString("btGpsDevice", GpsReceiver.ADDRESS).commit();
        // With Bluetooth on and a device stored, an errored mock-location app-op leads to the
        // mock-settings dialog.
        shadowOf((AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), phone.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertNotNull(open().getSupportFragmentManager().findFragmentByTag("dlgAllowMockSettingsM"));

        shadowOf((AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), phone.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With mock location allowed but fine location denied, no mock dialog is shown and the
        // permission is requested instead.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Main main = open();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dlgAllowMockSettingsM"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void startButtonAndSetupHintFollowTheConfiguration() throws Exception {
        Phone phone = new Phone();
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        Main main = screen.get();
        // setup ran with no device stored, so the start button is disabled.
        assertFalse(main.findViewById(R.id.fab).isEnabled());

        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putString("btGpsDevice", GpsReceiver.ADDRESS).commit();
        // Taking the activity through stop and restart makes it check the preferences again on the
        // way back.
        screen.pause().stop().restart().start().resume();
        assertTrue(main.findViewById(R.id.fab).isEnabled());
        // Once a receiver is stored, the choose hint and the explanation are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.chooseGps).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.explainTextView).getVisibility());
    }

    /**
     * Each call builds a new activity, so its startup sees the current Bluetooth, app-op and
     * permission state.
     */
    private static Main open() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }
}

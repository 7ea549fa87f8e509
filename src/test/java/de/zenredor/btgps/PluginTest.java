/*
 * End-to-end tests of the plugin path on the stubbed phone, with one installed NMEA source plugin.
 * tickPlugin enables the plugin on the plugins screen and pauses that screen, which stores and
 * binds it. startFromMain waits for Main to accept the setup, presses start and waits until the
 * plugin has received seven locations. The tests cover saving and unbinding, the plugin feeding
 * the provider and receiving statuses, satellites and locations, and the plugin widget on Main.
 * They also cover how a plugin that needs no mock locations stops Main from asking for setup.
 */
package de.zenredor.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.zenredor.btgps.PluginHelper.PluginServiceConnection;
import de.zenredor.btgps.stubs.NmeaSourcePlugin;
import de.zenredor.btgps.stubs.Phone;
import de.zenredor.btgps.stubs.TestProviders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviders.class)
public class PluginTest {

    private Phone phone;
    private NmeaSourcePlugin plugin;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        plugin = phone.installPlugin();
        // A static flag on the stub, reset so one test's setting does not carry over into the
        // next.
        NmeaSourcePlugin.noMockLocations = false;
    }

    @After
    public void tearDown() throws Exception {
        phone.shutDown();
    }

    @Test
    public void pluginsScreenTicksAndBindings() throws Exception {
        // Ticking the plugin and pausing the screen both stores and binds it.
        ActivityController<PluginsActivity> screen = tickPlugin(true);
        String saved = PreferenceManager.getDefaultSharedPreferences(phone.app)
                .getString(PluginHelper.ACTIVATED_PLUGINS, "");
        // The setting is a comma-separated list of packages, and the plugin's package must be one
        // of its entries; passing saved as the message shows the stored list if the check fails.
        assertTrue(saved, Arrays.asList(saved.split(",")).contains(NmeaSourcePlugin.PACKAGE));
        // The list object is kept, so the connection can still be checked after App's own list is
        // emptied.
        final List<PluginServiceConnection> bound = ((App) phone.app).plugins;
        assertEquals(NmeaSourcePlugin.PACKAGE, bound.get(0).packageName);
        // Binding completes later, so the test waits for the service to connect.
        phone.runUntil(() -> bound.get(0).service != null);
        // The plugin's process dies, which leaves it bound.
        bound.get(0).onServiceDisconnected(null);

        screen.resume();
        // Unticking takes effect on pause, which unbinds the connection and empties App's plugin
        // list.
        row(screen).<CheckBox>findViewById(R.id.plugin_enabled).setChecked(false);
        screen.pause();
        assertTrue(shadowOf(phone.app).getUnboundServiceConnections().contains(bound.get(0)));
        assertEquals(0, ((App) phone.app).plugins.size());
        // The next start hands the same list on again and does not unbind it twice.
        PluginHelper.shutdownUnusedPlugins(phone.app, bound);
        // Unbinding again must not happen, so the connection appears exactly once among the
        // unbound connections.
        assertEquals(1, Collections.frequency(shadowOf(phone.app).getUnboundServiceConnections(), bound.get(0)));
    }

    @Test
    public void alternateSourceFeedsTheWorkerAndThePlugin() throws Exception {
        tickPlugin(true);
        Main main = startFromMain();
        // Main's info texts show values parsed from the plugin's sentences.
        assertEquals("545.7", text(main, R.id.gpsInfoText2));
        assertEquals("06", text(main, R.id.gpsInfoText4));
        // Both INITIALIZING and CONNECTED_VALID_FIX must reach the plugin, as ordinals.
        assertTrue(plugin.statuses.contains(BtGpsProviderService.RunningState.INITIALIZING.ordinal()));
        assertTrue(plugin.statuses.contains(BtGpsProviderService.RunningState.CONNECTED_VALID_FIX.ordinal()));
        assertFalse(plugin.satellites.isEmpty());
        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        // The latitude is 48 degrees plus 7.044 minutes, i.e. 48 + 0.1174 = 48.1174 decimal
        // degrees, compared to within 1e-9.
        assertEquals(48 + 7.044 / 60, lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude(), 1e-9);
    }

    @Test
    public void mainShowsAndRefreshesThePluginsWidget() throws Exception {
        tickPlugin(true);
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        final ViewGroup widgets = main.findViewById(R.id.plugin_view);
        // Main adds one child view for the plugin once the plugin answers.
        phone.runUntil(() -> widgets.getChildCount() == 1);
        // Before start, the plugin reports that it has seen no locations.
        assertEquals(NmeaSourcePlugin.LABEL + ": 0 locations", ((TextView) widgets.getChildAt(0)).getText().toString());
        startFromMain(main);
        // Advances the main looper's clock by two seconds, so work posted with a delay of up to
        // that long can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After start the label must change to 7 locations, matching the seven locations that
        // startFromMain waits for.
        phone.runUntil(() -> (NmeaSourcePlugin.LABEL + ": 7 locations").equals(
                ((TextView) widgets.getChildAt(0)).getText().toString()));
    }

    @Test
    public void noMockLocationsAndAlternateSourceKeepMainFromAsking() throws Exception {
        // Bluetooth is off and the mock-location app-op is errored, so without the plugin's
        // answers Main would ask for both.
        NmeaSourcePlugin.noMockLocations = true;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf((AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), phone.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        tickPlugin(true);
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        final Main main = screen.get();
        // Waits until Main, having heard from the plugin, hides the choose hint.
        phone.runUntil(() -> main.findViewById(R.id.chooseGps).getVisibility() == View.GONE);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dlgAllowMockSettingsM"));
        // The user closes what Main showed before its plugins answered, leaves and comes back.
        for (Fragment dialog : main.getSupportFragmentManager().getFragments()) {
            ((DialogFragment) dialog).dismiss();
        }
        // Pausing and resuming makes Main run its checks again; with the plugin's answers known,
        // no dialog comes back and start is enabled.
        screen.pause().resume();
        phone.run();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dlgSwitchBluetooth"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dlgAllowMockSettingsM"));
        assertTrue(main.findViewById(R.id.fab).isEnabled());
    }

    /**
     * Builds the plugins screen and checks that its first row shows the stub's label. It sets the
     * row's checkbox, pauses the screen so the choice is saved, and runs the phone stub to deliver
     * whatever that starts.
     */
    private ActivityController<PluginsActivity> tickPlugin(boolean ticked) throws Exception {
        final ActivityController<PluginsActivity> screen = Robolectric.buildActivity(PluginsActivity.class).setup();
        View row = row(screen);
        assertEquals(NmeaSourcePlugin.LABEL, row.<TextView>findViewById(R.id.name).getText().toString());
        row.<CheckBox>findViewById(R.id.plugin_enabled).setChecked(ticked);
        screen.pause();
        phone.run();
        return screen;
    }

    private View row(ActivityController<PluginsActivity> screen) throws Exception {
        final ListView list = screen.get().findViewById(R.id.list);
        // The list's adapter is set later, so the test waits for it before building row 0.
        phone.runUntil(() -> list.getAdapter() != null);
        // Builds a new view for position 0, with no recycled view passed in.
        return list.getAdapter().getView(0, null, list);
    }

    private Main startFromMain() throws Exception {
        return startFromMain(Robolectric.buildActivity(Main.class).setup().get());
    }

    private Main startFromMain(final Main main) throws Exception {
        // Main hides the choose hint once its setup checks pass, and only then is start expected
        // to be enabled.
        phone.runUntil(() -> main.findViewById(R.id.chooseGps).getVisibility() == View.GONE);
        assertTrue(main.findViewById(R.id.fab).isEnabled());
        main.findViewById(R.id.fab).performClick();
        // Waits for seven locations at the plugin and for "0.9" in the fifth info text, so that
        // both the plugin and Main have handled the data.
        phone.runUntil(() -> plugin.locations.size() == 7 && "0.9".equals(text(main, R.id.gpsInfoText5)));
        return main;
    }

    /**
     * Reads a TextView's current text as a String.
     */
    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}

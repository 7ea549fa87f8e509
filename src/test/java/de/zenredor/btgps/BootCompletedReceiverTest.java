/*
 * Checks that a boot-completed broadcast starts the provider service with ACTION_START only when
 * startOnBoot is true, a btGpsDevice is stored and Bluetooth is on. It makes each of these
 * conditions false in turn and expects no service to start.
 */
package de.zenredor.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheProviderOnlyWhenAllConditionsHold() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("startOnBoot", true).putString("btGpsDevice", "00:0D:B5:4A:12:34").commit();
        // Bluetooth is off, so no service starts even though both preferences are set.
        assertNull(boot(false));
        assertEquals(BtGpsProviderService.ACTION_START, boot(true).getAction());
        prefs.edit().putBoolean("startOnBoot", false).commit();
        assertNull(boot(true));
        // startOnBoot is on again but no device is stored, so still nothing starts.
        prefs.edit().putBoolean("startOnBoot", true).remove("btGpsDevice").commit();
        assertNull(boot(true));
    }

    /**
     * Sets the Bluetooth state, broadcasts boot completion and returns the next started service
     * intent, or null if none was started.
     */
    private Intent boot(boolean bluetoothOn) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper, so it must be idled before the started services
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }
}

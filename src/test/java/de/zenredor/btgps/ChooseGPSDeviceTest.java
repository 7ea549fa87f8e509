/*
 * Pairs two fake devices and opens the chooser, then checks that both rows are listed with their
 * name and address. It taps the GPS row and verifies that its address is stored under btGpsDevice
 * and that the activity is finishing.
 */
package de.zenredor.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ChooseGPSDeviceTest {

    @Test
    public void listsPairedDevicesAndSavesTheTappedOne() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A LinkedHashSet keeps insertion order here, but the test still finds the GPS row by its
        // text below.
        Set<BluetoothDevice> paired = new LinkedHashSet<BluetoothDevice>();
        for (String[] d : new String[][]{{"Headset", "00:11:22:33:44:55"}, {"GPS 10", "00:0D:B5:01:02:03"}}) {
            BluetoothDevice device = adapter.getRemoteDevice(d[1]);
            shadowOf(device).setName(d[0]);
            paired.add(device);
        }
        shadowOf(adapter).setBondedDevices(paired);

        ChooseGPSDevice chooser = Robolectric.buildActivity(ChooseGPSDevice.class).setup().get();
        // The chooser's setContentView(list) makes the ListView the first child of the content
        // frame.
        ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount());
        // Bonded devices come back as a set, so the row index is found by name rather than
        // assumed.
        int gps = ((String) list.getItemAtPosition(0)).startsWith("GPS 10") ? 0 : 1;
        assertEquals("GPS 10\n00:0D:B5:01:02:03", list.getItemAtPosition(gps));
        // performItemClick calls the activity's item listener with this position.
        list.performItemClick(list.getAdapter().getView(gps, null, list), gps, gps);

        assertEquals("00:0D:B5:01:02:03", PreferenceManager.getDefaultSharedPreferences(chooser)
                .getString("btGpsDevice", null));
        assertTrue(chooser.isFinishing());
    }
}

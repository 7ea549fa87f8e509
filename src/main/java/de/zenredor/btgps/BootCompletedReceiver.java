/*
 * Starts the provider service after boot only when start-on-boot is set, a GPS device has been
 * chosen, Bluetooth is on and mock locations are allowed; if any check fails, nothing happens.
 */
package de.zenredor.btgps;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = "btgps";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean startOnBoot = pref.getBoolean("startOnBoot", false);
        boolean mockEnabled = false;
        try {
            // From Marshmallow on, the secure setting is not read and mocking is treated as
            // allowed; on earlier versions a missing setting leaves it false and is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mockEnabled = true;
            } else {
                mockEnabled = Settings.Secure.getInt(context.getContentResolver(),
                            Settings.Secure.ALLOW_MOCK_LOCATION) != 0;
            }
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "AllowMock setting not found.", e);
        }
        boolean bluetoothOn = BluetoothAdapter.getDefaultAdapter() != null
                && BluetoothAdapter.getDefaultAdapter().isEnabled();
        // Only the presence of the key is checked, not its value.
        boolean deviceSet = pref.contains("btGpsDevice");
        if (startOnBoot && deviceSet && bluetoothOn && mockEnabled) {
            Intent serviceIntent = new Intent(context, BtGpsProviderService.class);
            // Uses the same start action that the quick settings tile sends.
            serviceIntent.setAction("start_btgps_provider");
            context.startService(serviceIntent);
        }
    }
}

package de.zenredor.btgps;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class Util {

  private static final String TAG = "BtGps";

  /**
   * Check if the App was configured before.
   *
   * @param ignoreSetup skip the device and Bluetooth checks
   * @param ignoreMockLocations skip the mock location setting check
   * @return true when an app was already configured.
   */
  public static boolean isConfigured(Context ctx, boolean ignoreSetup, boolean ignoreMockLocations) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
    // Without a chosen device the app is unconfigured, unless ignoreSetup is set.
    if (!pref.contains("btGpsDevice") && !ignoreSetup) {
      return false;
    }

    // Bluetooth should be enabled
    if (BluetoothAdapter.getDefaultAdapter() != null &&
        !BluetoothAdapter.getDefaultAdapter().isEnabled() &&
        !pref.getBoolean("toggleBluetooth", false) &&
        !ignoreSetup) return false;

    // For Marshmallow we can not check the mock location permission as before.
    if (!ignoreMockLocations && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      // Before API 23 the global mock location setting can be read. A missing setting is logged
      // and treated as allowed.
      try {
        if (Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) == 0) {
          return false;
        }
      } catch (Settings.SettingNotFoundException e) {
        Log.e(TAG, "Unexpected error.", e);
      }
    }
    // We need the location permission
    return ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }


  /**
   * Static helpers only; no instances.
   */
  private Util() {
  }
}

/*
 * Settings screen that loads its preferences from XML, wires click and change listeners, and shows
 * only the option category matching the chosen GPS chip type. Both category preferences are looked
 * up once in onCreate and kept in fields so switchGPSOptions can remove and re-add them, and
 * onResume reapplies the stored type each time the screen returns. Leaving the screen enables or
 * disables the boot receiver to match the start-on-boot setting.
 */
package de.zenredor.btgps;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

public class BTGPSPreferences extends AppCompatPreferenceActivity {

    /**
     * Kept in fields because once switchGPSOptions removes a category from the screen,
     * findPreference can no longer reach it to add it back.
     */
    private Preference catSirf;
    private Preference catMtk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.preferences);
        Preference btooth = findPreference("btGpsDevice");
        btooth.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Choosing a device needs an adapter that is present and enabled; otherwise only a
                // toast is shown. Returning true marks the click as handled either way.
                if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Intent i = new Intent(BTGPSPreferences.this, ChooseGPSDevice.class);
                    startActivity(i);
                } else {
                    Toast toast = Toast.makeText(BTGPSPreferences.this, R.string.toast_msg_bluetooth_needed, Toast.LENGTH_SHORT);
                    toast.show();
                }
                return true;
            }
        });

        Preference gpstype = findPreference("gpsType");
        gpstype.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new type is applied to the screen before it is stored; returning true lets
                // the value be saved.
                switchGPSOptions(newValue.toString());
                return true;
            }

        });

        ListPreference ct = (ListPreference) findPreference("gpsConnectMethod");
        // Syncs the list with the stored value, defaulting to "0", read through this class's own
        // preferences getter.
        ct.setValue(getSharedPreferences().getString("gpsConnectMethod", "0"));

        Preference myPref = findPreference("plugins");
        // The plugins entry may be absent from the XML, hence the null check.
        if (myPref != null) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(BTGPSPreferences.this, PluginsActivity.class));
                    return false;
                }

            });
        }


        catSirf = findPreference("catSirf");
        catMtk = findPreference("catMTK");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate has filled the category fields, so switchGPSOptions can use them;
        // "O" is the default when no type is stored.
        switchGPSOptions(getSharedPreferences().getString("gpsType", "O"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disabling the receiver component keeps the boot broadcast from reaching it at all;
        // DONT_KILL_APP keeps this process alive during the change.
        boolean disableOnBoot = !getSharedPreferences().getBoolean("startOnBoot", false);
        ComponentName receiver = new ComponentName(this, BootCompletedReceiver.class);
        PackageManager pm = getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                disableOnBoot ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private SharedPreferences getSharedPreferences() {
        SharedPreferences prefs;
        // From Honeycomb on, the default preference file (package name plus "_preferences") is
        // opened with MODE_MULTI_PROCESS so values written in another process are re-read; older
        // versions use the default preferences directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            String prefName = getPackageName() + "_preferences";
            prefs = getSharedPreferences(prefName, MODE_MULTI_PROCESS);
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return prefs;
    }

    private void switchGPSOptions(String type) {
        PreferenceScreen prefsScreen = (PreferenceScreen) findPreference("prefsScreen");

        // Both categories are removed first so at most one is shown; for example "M" re-adds only
        // catMtk and enables it, while "O" or any other value leaves neither on screen.
        prefsScreen.removePreference(catSirf);
        prefsScreen.removePreference(catMtk);

        if ("M".equals(type)) {
            prefsScreen.addPreference(catMtk);
            catSirf.setEnabled(false);
            catMtk.setEnabled(true);
        } else if ("S".equals(type)) {
            prefsScreen.addPreference(catSirf);
            catSirf.setEnabled(true);
            catMtk.setEnabled(false);
        }

        // For "O" both categories are also disabled.
        if ("O".equals(type)) {
            catSirf.setEnabled(false);
            catMtk.setEnabled(false);
        }
    }
}

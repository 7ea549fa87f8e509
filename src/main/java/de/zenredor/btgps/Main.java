/*
 * Main screen of a Bluetooth GPS app, which shows fix data, a satellite chart and plugin widgets,
 * and starts or stops the provider service. The service reports through broadcasts that a receiver
 * handles while the activity is resumed: status updates the start/stop button, NMEA sentences and
 * satellite arrays feed the chart and text fields, and location updates fill altitude and
 * accuracy. A chain of setup dialogs is shown one at a time for Bluetooth, mock-location and
 * fine-location permission problems. Plugins held by the App can suppress some of those dialogs
 * and add remote widgets, which are refreshed on a timed loop.
 */
package de.zenredor.btgps;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.zenredor.btgps.views.SatellitesView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Main extends AppCompatActivity implements View.OnClickListener {

    /**
     * Delay in milliseconds between plugin widget refreshes, used both for the first post from
     * onResume and for each repost from PluginRemoteViewTask.
     */
    private static final long UPDATE_INTERVALL = 2000;
    private static final String TAG = "btgps";
    private FloatingActionButton fab;
    private Button btnChooseGps;
    /**
     * Request code passed to every location permission request, from both the activity and the
     * explanation dialog.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    private TextView txtGpsInfo1;
    private TextView txtGpsInfo2;
    private TextView txtGpsInfo3;
    private TextView txtGpsInfo4;
    private TextView txtGpsInfo5;
    private SatellitesView satView;
    private static final String NEED_PERMISSION_DLG_TAG = "dlgPermissionNeeded";
    private static final String SWITCH_BLUETOOTH_DLG_TAG = "dlgSwitchBluetooth";
    private static final String ALLOW_MOCK_NOT_SET_DLG_TAG = "dlgAllowMockSettings";
    private static final String ALLOW_MOCK_NOT_SET_M_DLG_TAG = "dlgAllowMockSettingsM";
    /**
     * Both suppress flags are filled from the plugin list, either after the plugins are awaited on
     * a fresh start or directly on recreation. They stay false when no plugin asks for them, so
     * every dialog check then applies.
     */
    private boolean suppressBluetoothDialog = false;
    private boolean suppressMockSettingsDialog = false;
    /**
     * Last running state the service reported in a status broadcast; onClick reads it to choose
     * between the start and the stop action.
     */
    boolean serviceRunning = false;
    /**
     * The pattern keeps at most two decimals and the English symbols force a dot separator in
     * every locale, so 123.456 becomes "123.46" and 12.5 becomes "12.5".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.ENGLISH));
    private Handler handler = new Handler();
    /**
     * Rolling window of the most recent NMEA sentences, kept to at most 10 by dropping the oldest
     * before each add.
     */
    private ArrayList<String> nmeaLog = new ArrayList<String>(10);
    /**
     * Set in onResume when configuration is incomplete; while true, every broadcast ends by
     * disabling the button again, overriding any enabling done earlier in that call.
     */
    private boolean startStopDisabled = false;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while the screen is not in
     * front are not seen. The status request sent in onResume makes the service resend its state
     * on each return.
     */
    private BroadcastReceiver gpsStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("de.zenredor.btgps.Service".equals(intent.getAction())) {
                serviceRunning = intent.getBooleanExtra("RUNNING", false);
                boolean workerRunning = intent.getBooleanExtra("WORKER_RUNNING", false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The icons are animated drawables that morph between play and pause. Swapping
                    // only when the state really changes keeps the animation from replaying on
                    // every status broadcast.
                    if (fab.isSelected() != serviceRunning) {
                        fab.setSelected(serviceRunning);
                        fab.setImageResource(fab.isSelected() ? R.drawable.ic_play_to_pause : R.drawable.ic_pause_to_play);
                        // The tint is applied again after each swap because setImageResource
                        // installs a fresh drawable.
                        fab.getDrawable().setTintList(getResources().getColorStateList(R.color.icon_color));
                        Drawable icon = fab.getDrawable();
                        if (icon instanceof Animatable) {
                            ((Animatable) icon).start();
                        }
                    }
                } else {
                    if (serviceRunning) {
                        fab.setImageResource(R.drawable.ic_pause);
                    } else {
                        fab.setImageResource(R.drawable.ic_play);
                    }
                }
                // Runs before the worker check below, so that check can override the enabled state
                // it sets.
                updateStartStopButtonState();
                // While the service reports running but its worker does not, the button is
                // disabled. A later status broadcast re-enables it through
                // updateStartStopButtonState once the worker is up.
                if (serviceRunning && !workerRunning) {
                    fab.setEnabled(false);
                }

            } else if ("BTGPS_STATDATE".equals(intent.getAction())) {
                if (intent.hasExtra("BTGPS_NMEA")) {
                    String nmea = intent.getStringExtra("BTGPS_NMEA");
                    if (nmea == null) {
                        return;
                    }
                    // Removing index 0 before adding keeps the list at 10 entries, oldest first.
                    if (nmeaLog.size() == 10) {
                        nmeaLog.remove(0);
                    }
                    nmeaLog.add(nmea);
                    for (String logLine : nmeaLog) {
                        satView.addLogLine(logLine);
                    }
                    if (nmea.contains("GGA,")) {
                        // Splitting on commas and on the checksum star gives the GGA fields by
                        // index. In the standard GGA layout, field 6 is fix quality, 7 is
                        // satellites in use and 8 is horizontal dilution. The length check
                        // guarantees that index 9 exists, so indices 6 to 8 are safe.
                        String[] nmeaSplit = nmea.split(",|\\*");
                        if (nmeaSplit.length > 9) {
                            txtGpsInfo1.setText(nmeaSplit[8]);
                            txtGpsInfo3.setText(nmeaSplit[6]);
                            txtGpsInfo4.setText(nmeaSplit[7]);
                        }
                    }
                } else if (intent.hasExtra("BTGPS_PRNS")) {
                    int[] prns = intent.getIntArrayExtra("BTGPS_PRNS");
                    float[] snrs = intent.getFloatArrayExtra("BTGPS_SNRS");
                    // May be null; it is passed on to the view unchecked, and only the PRN and SNR
                    // arrays are required.
                    int[] usedInFix = intent.getIntArrayExtra("EXTRA_USED_IN_FIX_PRNS");
                    if (prns == null || snrs == null) {
                        return;
                    }
                    HashMap<Integer, Integer> data = new HashMap<Integer, Integer>();
                    // Taking the shorter length keeps mismatched arrays from indexing past either
                    // end.
                    int count = Math.min(prns.length, snrs.length);
                    for (int i = 0; i < count; i++) {
                        int keyFactor = 1;
                        if (data.get(prns[i]) != null) {
                            // doubled prn: use a different key so both entries are kept
                            keyFactor = 100;
                        }
                        // SNRs are truncated to whole numbers. Example: PRNs {5, 5} with SNRs
                        // {30.7, 22.1} give keys 5→30 and 500→22.
                        data.put(prns[i] * keyFactor, (int) snrs[i]);
                    }
                    satView.setSatelliteData(data, usedInFix);
                }
            } else if ("BTGPS_LOCUPDATE".equals(intent.getAction())) {
                Location l = intent.getParcelableExtra("EXTRA_LOCATION");
                if (l != null) {
                    // Altitude and accuracy come from the parsed Location rather than from the GGA
                    // text, and are rounded by decimalFormat.
                    txtGpsInfo2.setText(decimalFormat.format(l.getAltitude()));
                    txtGpsInfo5.setText(decimalFormat.format(l.getAccuracy()));
                }
            }
            if (startStopDisabled) {
                fab.setEnabled(false);
            }
        }
    };

    private Runnable updateWidgetsRunnable = new Runnable() {
        @Override
        public void run() {
            // A new task instance is needed each time, because an AsyncTask can execute only once.
            new PluginRemoteViewTask().execute();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Removing the callbacks stops the widget refresh
        // loop from posting while the screen is hidden.
        unregisterReceiver(gpsStatusReceiver);
        handler.removeCallbacks(updateWidgetsRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Computed before the receiver is registered, so the first broadcast handled already sees
        // the current configuration state.
        startStopDisabled = shouldDisableStartStop();
        if (startStopDisabled) {
            showDialogIfNecessary();
        }

        IntentFilter intentFilter = new IntentFilter("BTGPS_STATDATE");
        intentFilter.addAction("de.zenredor.btgps.Service");
        intentFilter.addAction("BTGPS_LOCUPDATE");
        registerReceiver(gpsStatusReceiver, intentFilter);

        // The status request makes the service broadcast its current state, which the receiver
        // registered just above turns into the button state.
        Intent i = new Intent(getApplicationContext(), BtGpsProviderService.class);
        i.setAction("btgps_broadcast_status");
        startService(i);
        // The refresh loop starts only when the App holds plugins. With none, leftover plugin
        // widgets are cleared instead.
        if (((App) getApplication()).plugins.size() > 0) {
            handler.postDelayed(updateWidgetsRunnable, UPDATE_INTERVALL);
        } else {
            LinearLayout pluginList = (LinearLayout) findViewById(R.id.plugin_view);
            if (pluginList != null) {
                pluginList.removeAllViews();
            }
        }
    }

    private boolean shouldDisableStartStop() {
        // Start/stop is disabled whenever Util reports the setup incomplete. The suppress flags
        // tell it which checks the plugins have waived.
        return !Util.isConfigured(this, suppressBluetoothDialog, suppressMockSettingsDialog);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs before onResume, so the button gets a first state before any status
        // broadcast arrives.
        updateStartStopButtonState();
    }

    private void updateStartStopButtonState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The explanation text and device chooser are only hidden here, never shown again. They go
        // away once a device is stored, or when a plugin supplies an alternate source.
        if (prefs.contains("btGpsDevice") || suppressBluetoothDialog) {
            findViewById(R.id.explainTextView).setVisibility(View.GONE);
            btnChooseGps.setVisibility(View.GONE);
        }
        fab.setEnabled(!shouldDisableStartStop());
    }

    @Override
    public void onClick(View v) {

        // The service is not called directly; the start or stop action goes through startService,
        // and the resulting state comes back later as a status broadcast.
        if (v == fab && !serviceRunning) {
            Intent i = new Intent(this, BtGpsProviderService.class);
            i.setAction("start_btgps_provider");
            startService(i);
        } else if (v == fab && serviceRunning) {
            Intent i = new Intent(this, BtGpsProviderService.class);
            i.setAction("stop_btgps_provider");
            startService(i);
        } else if (v == btnChooseGps) {
            startActivity(new Intent(this, ChooseGPSDevice.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window background is set before super.onCreate and before the layout is inflated.
        getWindow().setBackgroundDrawableResource(R.drawable.windowbackground);
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read but not used further in this method.
        boolean turnOffAds = prefs.getBoolean("turnOffAds", false);

        setContentView(R.layout.main);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        btnChooseGps = (Button) findViewById(R.id.chooseGps);

        txtGpsInfo1 = (TextView) findViewById(R.id.gpsInfoText1);
        txtGpsInfo2 = (TextView) findViewById(R.id.gpsInfoText2);
        txtGpsInfo3 = (TextView) findViewById(R.id.gpsInfoText3);
        txtGpsInfo4 = (TextView) findViewById(R.id.gpsInfoText4);
        txtGpsInfo5 = (TextView) findViewById(R.id.gpsInfoText5);

        satView = (SatellitesView) findViewById(R.id.sattelitesView);

        fab.setOnClickListener(this);
        btnChooseGps.setOnClickListener(this);

        String deviceText = Build.MANUFACTURER + " " + Build.MODEL;
        // The device warning is shown only when the manufacturer and model text contains that
        // maker's name, compared in upper case.
        if (deviceText.toUpperCase().contains("SAMSUNG")) {
            findViewById(R.id.samsungWarning).setVisibility(View.VISIBLE);
        }
        // Plugin lookups happen only on a fresh start. After recreation the App's plugin list is
        // read directly, because the connections were already awaited once.
        if (savedInstanceState == null) {
            // With no plugins, the dialog chain can run at once, since no flag can be suppressed.
            if (PluginHelper.getAllPlugins(this).size() == 0) {
                showDialogIfNecessary();
            } else {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // awaitAll runs off the main thread, so the plugin connections can finish
                        // binding before their flags are read.
                        PluginHelper.awaitAll(((App) getApplication()).plugins);
                        List<PluginHelper.PluginServiceConnection> plugins = ((App) getApplication()).plugins;
                        suppressMockSettingsDialog = PluginHelper.noMockLocations(plugins);
                        suppressBluetoothDialog = PluginHelper.useAlternateSource(plugins);
                        // Clears the disabled flag when a plugin provides an alternate location
                        // source.
                        startStopDisabled = startStopDisabled && !suppressBluetoothDialog;
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Runs on the main thread after the flags are set, so the dialog chain and
                        // button state both see the plugin overrides.
                        showDialogIfNecessary();
                        updateStartStopButtonState();
                    }
                }.execute();
            }
        } else {
            List<PluginHelper.PluginServiceConnection> plugins = ((App) getApplication()).plugins;
            suppressMockSettingsDialog = PluginHelper.noMockLocations(plugins);
            suppressBluetoothDialog = PluginHelper.useAlternateSource(plugins);
            startStopDisabled = startStopDisabled && !suppressBluetoothDialog;
            updateStartStopButtonState();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Sets the initial icon from serviceRunning, which is still false for a new instance;
            // the first status broadcast then corrects it.
            fab.setSelected(serviceRunning);
            fab.setImageResource(fab.isSelected() ? R.drawable.ic_play_to_pause : R.drawable.ic_pause_to_play);
            fab.getDrawable().setTintList(getResources().getColorStateList(R.color.icon_color));
            Drawable icon = fab.getDrawable();
            if (icon instanceof Animatable) {
                ((Animatable) icon).start();
            }
        }
        // One immediate widget build at creation; the timed loop is started separately from
        // onResume.
        new PluginRemoteViewTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Passed to openUrlExternal as the toolbar color for the browser tab.
        int statusBarColor = getResources().getColor(R.color.primary_dark);

        switch (item.getItemId()) {
            case R.id.itemPreferences:
                startActivity(new Intent(this, BTGPSPreferences.class));
                return true;
            case R.id.itemDonate:
                openUrlExternal("http://www.btgps-home.example/btgps.html", statusBarColor);
                return true;
            case R.id.itemGooglePlus:
                openUrlExternal("https://community.example/btgps", statusBarColor);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The annotation covers putBinder, which exists only from this API level, and the runtime
     * check below guards the same call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void openUrlExternal(String url, int statusBarColor) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Bundle extras = new Bundle();
            // Putting the session key, even with a null binder, is what marks the intent as a
            // custom-tab request to browsers that support it. Browsers that do not support it
            // treat the intent as a plain view intent.
            extras.putBinder("android.support.customtabs.extra.SESSION", null);
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", statusBarColor);
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    /**
     * The dialog fragments are public static classes, because the fragment manager recreates them
     * by reflection after configuration changes.
     */
    public static class ExplainLocationPermissionDialogFragment extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.errorNeedPermissionTitle)
                    .setMessage(R.string.errorNeedPermissionMessage)
                    .setCancelable(true)
                    .setNeutralButton(R.string.errorButtonOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the same request code as the direct request in
                            // showDialogIfNecessary. Both results reach
                            // onRequestPermissionsResult, which only passes them to super.
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }


    public static class SwitchBluetoothDialogFragment extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.errorBluetoothOffTitle)
                    .setMessage(R.string.errorBluetoothOff)
                    .setCancelable(true)
                    .setNeutralButton(R.string.errorButtonText, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Devices without a Bluetooth settings screen throw
                            // ActivityNotFoundException; it is only logged, and the dialog is left
                            // to close on its own.
                            try {
                                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "No activity found to handle bluetooth settings.");
                            }
                        }
                    })
                    .create();
        }
    }

    public static class AllowMockLocationsDialogFragment extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.errorMockLocationNotAllowedTitle)
                    .setMessage(R.string.errorMockLocationNotAllowed)
                    .setCancelable(true)
                    .setNeutralButton(R.string.errorButtonText, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Developer settings hold the mock-location option. If no activity
                                // handles that screen, the general application settings are tried
                                // next, and only if both fail is an error logged.
                                startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                            } catch (ActivityNotFoundException e) {
                                try {
                                    startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                                } catch (ActivityNotFoundException ex) {
                                    Log.e(TAG, "No activity found to handle mock locations.");
                                }
                            }
                        }
                    })
                    .create();
        }
    }

    /**
     * Same dialog as the pre-M variant, but under its own tag, so the two checks in
     * showDialogIfNecessary track their dialogs separately.
     */
    public static class AllowMockLocationsMDialogFragment extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.errorMockLocationNotAllowedTitle)
                    .setMessage(R.string.errorMockLocationNotAllowed)
                    .setCancelable(true)
                    .setNeutralButton(R.string.errorButtonText, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                            } catch (ActivityNotFoundException e) {
                                try {
                                    startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                                } catch (ActivityNotFoundException ex) {
                                    Log.e(TAG, "No activity found to handle mock locations.");
                                }
                            }
                        }
                    })
                    .create();
        }
    }

    /**
     * Checks run in a fixed order: Bluetooth off, then the pre-M mock setting, then the M+
     * mock-location app op, then the fine-location permission. Each blocking check returns after
     * showing its dialog, so at most one appears per call. The tag lookups keep a dialog that is
     * still showing, or restored after rotation, from being added twice.
     */
    private void showDialogIfNecessary() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Skipped when the device has no Bluetooth adapter, when the toggleBluetooth preference is
        // set, or when a plugin supplies another source.
        if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()
                && !prefs.getBoolean("toggleBluetooth", false) && !suppressBluetoothDialog) {
            if (getSupportFragmentManager().findFragmentByTag(SWITCH_BLUETOOTH_DLG_TAG) == null) {
                new SwitchBluetoothDialogFragment().show(getSupportFragmentManager(), SWITCH_BLUETOOTH_DLG_TAG);
            }
            return;
        } else {
            try {
                // Before Android M, mock locations are a global secure setting, where 0 means not
                // allowed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Settings.Secure.getInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) == 0
                        && !suppressMockSettingsDialog) {
                    if (getSupportFragmentManager().findFragmentByTag(ALLOW_MOCK_NOT_SET_DLG_TAG) == null) {
                        new AllowMockLocationsDialogFragment().show(getSupportFragmentManager(), ALLOW_MOCK_NOT_SET_DLG_TAG);
                    }
                    return;
                }
            } catch (Settings.SettingNotFoundException e) {
                // A missing setting is only logged, and the method continues to the later checks.
                Log.e(TAG, "Unexpected error.", e);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !suppressMockSettingsDialog) {
                try {
                    AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    // From Android M on, mock locations are an app operation. The mode is
                    // MODE_ALLOWED only when this package, identified by its own uid, is selected
                    // as the mock location app.
                    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, getPackageManager().
                            getApplicationInfo(getPackageName(), 0).uid, getPackageName());
                    if (mode != AppOpsManager.MODE_ALLOWED) {
                        if (getSupportFragmentManager().findFragmentByTag(ALLOW_MOCK_NOT_SET_M_DLG_TAG) == null) {
                            new AllowMockLocationsMDialogFragment().show(getSupportFragmentManager(), ALLOW_MOCK_NOT_SET_M_DLG_TAG);
                        }
                        return;
                    }
                } catch (Exception ex) {
                    // Any failure while reading the op is only logged, and the permission check
                    // still runs.
                    Log.e(TAG, "Unable to verify if mock location app is set.");
                }

            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // The explanation dialog is shown only when the system asks for a rationale;
                // otherwise the permission is requested directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (getSupportFragmentManager().findFragmentByTag(NEED_PERMISSION_DLG_TAG) == null) {
                        new ExplainLocationPermissionDialogFragment().show(getSupportFragmentManager(), NEED_PERMISSION_DLG_TAG);
                    }
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Inner, non-static class, so it can reach the activity's views, its handler and the App
     * instance.
     */
    public class PluginRemoteViewTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... input) {
            // Blocks the background thread until the plugin connections are ready, so
            // onPostExecute can read each plugin's service.
            PluginHelper.awaitAll(((App) getApplication()).plugins);
            return null;
        }

        @Override
        protected void onPostExecute(Void awaited) {
            List<PluginHelper.PluginServiceConnection> plugins = ((App) getApplication()).plugins;
            LinearLayout pluginList = (LinearLayout) findViewById(R.id.plugin_view);
            // The whole list is rebuilt on each pass, so widgets from plugins that stop returning
            // views disappear.
            pluginList.removeAllViews();
            boolean shouldRunAgain = false;
            for (PluginHelper.PluginServiceConnection plugin : plugins) {
                // Plugins whose service is not bound are skipped.
                if (plugin.service == null) {
                    continue;
                }
                try {
                    RemoteViews views = plugin.service.getMainScreenWidget();
                    if (views != null) {
                        // RemoteViews.apply inflates the plugin-supplied layout within this
                        // activity's context, under pluginList as the parent.
                        pluginList.addView(views.apply(Main.this, pluginList));
                        shouldRunAgain = true;
                    }

                } catch (RemoteException e) {
                    // A plugin whose remote call fails is only logged, and its widget is left out
                    // of this pass.
                    Log.d(TAG, "Problem with plugin", e);
                }
            }
            // The loop continues only while at least one plugin returned a widget. If all return
            // null, refreshing stops until the next onResume.
            if (shouldRunAgain) {
                handler.postDelayed(updateWidgetsRunnable, UPDATE_INTERVALL);
            }
        }
    }
}

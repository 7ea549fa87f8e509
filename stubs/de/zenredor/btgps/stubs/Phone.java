package de.zenredor.btgps.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;

import de.zenredor.btgps.BroadcastUtils;
import de.zenredor.btgps.BtGpsProviderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for the phone: Bluetooth on with the receiver paired, the location permission granted,
 * the app allowed as mock location app, and every intent that the app starts for
 * BtGpsProviderService handed on to one service instance, as Android does.
 */
public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    public final GpsReceiver receiver;
    /** What the app broadcast, in the order the phone delivered it. */
    public final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<BtGpsProviderService> service;
    private int startId;

    public Phone() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        receiver = new GpsReceiver();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        IntentFilter filter = new IntentFilter(BtGpsProviderService.ACTION_STATUS_UPDATE);
        filter.addAction(BroadcastUtils.ACTION_LOCATION_UPDATE);
        filter.addAction(BroadcastUtils.ACTION_STATUS_UPDATE);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Hands the started intents on to the service and runs what waits on the main thread. */
    public BtGpsProviderService run() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(BtGpsProviderService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service == null ? null : service.get();
    }

    /**
     * Installs the stand-in plugin app, as installing it would: its service with the plugin
     * category under its own package and label, and its binder for bindService.
     */
    public NmeaSourcePlugin installPlugin() {
        ComponentName component = new ComponentName(NmeaSourcePlugin.PACKAGE, NmeaSourcePlugin.class.getName());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(component).nonLocalizedLabel = NmeaSourcePlugin.LABEL;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory("de.zenredor.btgps.PLUGIN");
        pm.addIntentFilterForService(component, filter);
        NmeaSourcePlugin plugin = Robolectric.buildService(NmeaSourcePlugin.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, plugin.onBind(null));
        return plugin;
    }

    /** Stops the app's provider, as the user would, and waits for its worker to end. */
    public void shutDown() throws Exception {
        if (service == null) {
            return;
        }
        app.startService(new Intent(app, BtGpsProviderService.class).setAction(BtGpsProviderService.ACTION_STOP));
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Object worker = ReflectionHelpers.getField(service.get(), "worker");
                return worker == null || ReflectionHelpers.<Boolean>callInstanceMethod(worker, "isFinished");
            }
        });
        Thread.sleep(50);
        run();
    }

    /** Runs the phone until the condition holds, for at most ten seconds. */
    public void runUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            run();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}

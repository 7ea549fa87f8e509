/*
 * Quick settings tile that starts or stops the provider service and mirrors its running state.
 * While the tile is listening, a receiver is registered and the service is asked to broadcast its
 * status, whose RUNNING flag sets the tile's state. A click flips the tile state at once and sends
 * the matching start or stop action. onStopListening unregisters the receiver, so it must pair
 * with onStartListening.
 */
package de.zenredor.btgps;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
public class BtGpsQSTileService extends TileService {

    private BroadcastReceiver gpsStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter also admits status and location update actions, but only the service
            // status broadcast changes the tile.
            if ("de.zenredor.btgps.Service".equals(intent.getAction())) {
                boolean running = intent.getBooleanExtra("RUNNING", false);
                Tile tile = getQsTile();
                // getQsTile can return null, so each use is guarded.
                if (tile != null) {
                    tile.setState(running ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
                    tile.updateTile();
                }
            }
        }
    };

    @Override
    public void onClick() {
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        // Any state other than active, including unavailable, counts as off, so the click starts
        // the service.
        boolean shouldStart = tile.getState() != Tile.STATE_ACTIVE;
        tile.setState(shouldStart ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
        Intent intent = new Intent(this, BtGpsProviderService.class);
        // Stop is set first and replaced only when starting.
        intent.setAction("stop_btgps_provider");
        if (shouldStart) {
            intent.setAction("start_btgps_provider");
        }
        startService(intent);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        if (tile != null) {
            // Shown as inactive until the service's status reply says otherwise.
            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();
        }
        IntentFilter intentFilter = new IntentFilter(BroadcastUtils.ACTION_STATUS_UPDATE);
        intentFilter.addAction("de.zenredor.btgps.Service");
        intentFilter.addAction(BroadcastUtils.ACTION_LOCATION_UPDATE);

        registerReceiver(gpsStatusReceiver, intentFilter);
        Intent broadcastIntent = new Intent(getApplicationContext(), BtGpsProviderService.class);
        broadcastIntent.setAction("btgps_broadcast_status");
        startService(broadcastIntent);
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        unregisterReceiver(gpsStatusReceiver);
    }

}

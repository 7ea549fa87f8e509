/*
 * Drives the quick-settings tile through a full cycle against the stubbed phone and GPS receiver.
 * Listening asks the provider for its current status, and each click starts or stops the provider.
 * In both cases the tile's state follows the status the provider reports back.
 */
package de.zenredor.btgps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;

import de.zenredor.btgps.stubs.GpsReceiver;
import de.zenredor.btgps.stubs.Phone;
import de.zenredor.btgps.stubs.TestProviders;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpsReceiver.Shadow.class, TestProviders.class})
public class BtGpsQSTileServiceTest {

    private Phone phone;

    @After
    public void tearDown() throws Exception {
        // Shuts down the phone stub after each test, also when an assertion has failed.
        phone.shutDown();
    }

    @Test
    public void tileStartsAndStopsTheProviderAndFollowsItsStatus() throws Exception {
        phone = new Phone();
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putString("btGpsDevice", GpsReceiver.ADDRESS).commit();
        final BtGpsQSTileService tileService = Robolectric.buildService(BtGpsQSTileService.class).create().get();
        tileService.onStartListening();
        // peekNextStartedService leaves the intent queued, unlike getNextStartedService.
        assertEquals(BtGpsProviderService.ACTION_BROADCAST_CURRENT_STATUS,
                shadowOf(phone.app).peekNextStartedService().getAction());
        phone.run();
        final Tile tile = tileService.getQsTile();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());

        // The recorded NMEA is queued for the receiver before the click, so data is there once the
        // provider connects.
        phone.receiver.play(getClass().getResourceAsStream("/drive.nmea"), 1);
        tileService.onClick();
        assertEquals(BtGpsProviderService.ACTION_START, shadowOf(phone.app).peekNextStartedService().getAction());
        // Forcing the tile to inactive first means runUntil can pass only once the provider's
        // status sets it back to active.
        tile.setState(Tile.STATE_INACTIVE);
        phone.runUntil(() -> tile.getState() == Tile.STATE_ACTIVE && phone.receiver.isDone());

        tileService.onClick();
        assertEquals(BtGpsProviderService.ACTION_STOP, shadowOf(phone.app).peekNextStartedService().getAction());
        // Forced to active here, so only the provider's stop status can turn it inactive.
        tile.setState(Tile.STATE_ACTIVE);
        phone.runUntil(() -> tile.getState() == Tile.STATE_INACTIVE);
        tileService.onStopListening();
    }
}

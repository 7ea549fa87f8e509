package de.zenredor.btgps.stubs;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for the location service's test providers: a location set for a test provider becomes
 * what getLastKnownLocation and the location listeners of that provider get, as on a phone.
 */
@Implements(LocationManager.class)
public class TestProviders extends ShadowLocationManager {
    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        simulateLocation(provider, location);
    }
}

package de.zenredor.btgps.plugin;

import android.location.Location;
import android.widget.RemoteViews;

/**
 * What a plugin app's service offers. PluginHelper calls each bound plugin in turn.
 */
interface IBtgpsPlugin {
    boolean setGpsInfo(in int[] used, in float[] lat, in float[] lon, in float[] alt, int speed,
            int bearing, int accuracy);
    boolean setLocation(in Location location);
    boolean setStatus(int status);
    boolean setup();
    boolean tearDown();
    String beforeParse(String line);
    String getNMEA();
    boolean useAlternateSource();
    boolean noMockLocations();
    RemoteViews getMainScreenWidget();
}

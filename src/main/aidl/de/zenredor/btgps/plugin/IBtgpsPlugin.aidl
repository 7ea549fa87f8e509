package de.zenredor.btgps.plugin;

import android.location.Location;
import android.widget.RemoteViews;

/**
 * What a plugin app's service offers. PluginHelper calls each bound plugin in turn.
 */
interface IBtgpsPlugin {
    boolean setGpsInfo(in int[] prns, in float[] snrs, in float[] elevations, in float[] azimuths,
            int ephemerisMask, int almanacMask, int usedInFixMask);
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

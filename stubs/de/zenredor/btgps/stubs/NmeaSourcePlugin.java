package de.zenredor.btgps.stubs;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import de.zenredor.btgps.plugin.IBtgpsPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a plugin app: a service with the plugin category whose binder is an IBtgpsPlugin.
 * It is an alternate NMEA source (the lines of stubs/drive.nmea, one per getNMEA call), keeps the
 * locations, statuses and satellite infos it is given, leaves the mock providers to the app and
 * shows on Main how many locations it has received.
 */
public class NmeaSourcePlugin extends Service {

    public static final String PACKAGE = "org.example.nmeasourceplugin";
    public static final String LABEL = "NMEA source plugin";

    /** The plugin's own setting: whether it asks the app to do without mock locations. */
    public static volatile boolean noMockLocations;

    public final List<Location> locations = Collections.synchronizedList(new ArrayList<Location>());
    public final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
    public final List<int[]> satellites = Collections.synchronizedList(new ArrayList<int[]>());
    private final List<String> nmea = new ArrayList<String>();
    private int next;

    private final IBtgpsPlugin.Stub binder = new IBtgpsPlugin.Stub() {
        @Override
        public boolean setGpsInfo(int[] prns, float[] snrs, float[] elevations, float[] azimuths,
                int ephemerisMask, int almanacMask, int usedInFixMask) {
            satellites.add(prns);
            return true;
        }

        @Override
        public boolean setLocation(Location location) {
            locations.add(location);
            return false;
        }

        @Override
        public boolean setStatus(int status) {
            statuses.add(status);
            return true;
        }

        @Override
        public boolean setup() {
            return false;
        }

        @Override
        public boolean tearDown() {
            return false;
        }

        @Override
        public String beforeParse(String line) {
            return line;
        }

        @Override
        public synchronized String getNMEA() {
            // Paced like a receiver; null once the file is played out.
            SystemClock.sleep(2);
            return next < nmea.size() ? nmea.get(next++) : null;
        }

        @Override
        public boolean useAlternateSource() {
            return true;
        }

        @Override
        public boolean noMockLocations() {
            return noMockLocations;
        }

        @Override
        public RemoteViews getMainScreenWidget() {
            RemoteViews views = new RemoteViews("android", android.R.layout.simple_list_item_1);
            views.setTextViewText(android.R.id.text1, LABEL + ": " + locations.size() + " locations");
            return views;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            nmea.addAll(GpsReceiver.readLines(getClass().getResourceAsStream("/drive.nmea")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

/*
 * Helpers that package location, NMEA and satellite status data into broadcasts, plus the action
 * and extra keys receivers use to read them. Each broadcast is limited with setPackage to this
 * app's package name. sendNmea and sendStatus share ACTION_STATUS_UPDATE, so a receiver tells them
 * apart by which extras are present.
 */
package de.zenredor.btgps;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

public class BroadcastUtils {
    /**
     * Location updates carry a single Location parcelable under EXTRA_LOCATION.
     */
    public static final String ACTION_LOCATION_UPDATE = "BTGPS_LOCUPDATE";
    public static final String EXTRA_LOCATION = "EXTRA_LOCATION";

    public static final String ACTION_STATUS_UPDATE = "BTGPS_STATDATE";
    public static final String EXTRA_PRNS ="BTGPS_PRNS";
    public static final String EXTRA_SNRS ="BTGPS_SNRS";
    public static final String EXTRA_ELEVATIONS ="BTGPS_ELEVATIONS";
    public static final String EXTRA_AZIMUTHS ="BTGPS_AZIMUTHS";
    public static final String EXTRA_EPHEMERIS_MASK ="BTGPS_EPHEMERIS";
    public static final String EXTRA_ALMANAC_MASK ="BTGPS_ALMANAC";
    public static final String EXTRA_USED_IN_FIX_MASK ="BTGPS_USED_IN_FIX";
    public static final String EXTRA_USED_IN_FIX_PRNS ="EXTRA_USED_IN_FIX_PRNS";
    public static final String EXTRA_NMEA ="BTGPS_NMEA";




    public static void sendLocation(Context c, Location location) {
        Intent m = new Intent(ACTION_LOCATION_UPDATE);
        // Without a target package the implicit broadcast could reach other apps; setting it
        // limits delivery to this package.
        m.setPackage(c.getPackageName());
        m.putExtra(EXTRA_LOCATION, location);
        c.sendBroadcast(m);
    }

    public static void sendNmea(Context c, String nmea){
        Intent m = new Intent(ACTION_STATUS_UPDATE);
        m.setPackage(c.getPackageName());
        m.putExtra(EXTRA_NMEA, nmea);
        c.sendBroadcast(m);
    }

    /**
     * Each array is stored as its own extra, so a receiver must read it with the matching int[] or
     * float[] getter; the three masks are plain ints.
     */
    public static void sendStatus(Context c,int[] prns, float[] snrs, float[] elevations, float[] azimuths, int ephemerisMask, int almanacMask, int usedInFixMask, int[] prnsWithValidMeasurement) {
        Intent intent = new Intent(ACTION_STATUS_UPDATE);
        intent.setPackage(c.getPackageName());
        intent.putExtra(EXTRA_PRNS, prns);
        intent.putExtra(EXTRA_SNRS, snrs);
        intent.putExtra(EXTRA_ELEVATIONS, elevations);
        intent.putExtra(EXTRA_AZIMUTHS, azimuths);
        intent.putExtra(EXTRA_EPHEMERIS_MASK, ephemerisMask);
        intent.putExtra(EXTRA_ALMANAC_MASK, almanacMask);
        intent.putExtra(EXTRA_USED_IN_FIX_MASK, usedInFixMask);
        intent.putExtra(EXTRA_USED_IN_FIX_PRNS, prnsWithValidMeasurement);
        c.sendBroadcast(intent);
    }

}

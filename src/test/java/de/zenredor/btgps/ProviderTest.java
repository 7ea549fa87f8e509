package de.zenredor.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import de.zenredor.btgps.stubs.GpsReceiver;
import de.zenredor.btgps.stubs.Phone;
import de.zenredor.btgps.stubs.TestProviders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpsReceiver.Shadow.class, TestProviders.class})
public class ProviderTest {

    private Phone phone;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
        prefs.edit().putString("btGpsDevice", GpsReceiver.ADDRESS).commit();
    }

    @After
    public void tearDown() throws Exception {
        phone.shutDown();
    }

    @Test
    public void startButtonProvidesTheReceiversLocation() throws Exception {
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        phone.receiver.play(getClass().getResourceAsStream("/drive.nmea"), 2);
        main.findViewById(R.id.fab).performClick();
        phone.runUntil(() -> phone.receiver.isDone() && "545.7".equals(text(main, R.id.gpsInfoText2)));

        List<String> states = states();
        int init = states.indexOf("INITIALIZING");
        int noFix = states.indexOf("NO_FIX");
        assertTrue(states.toString(), init >= 0 && noFix > init && states.indexOf("FIX") > noFix);

        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        assertEquals(48 + 7.044 / 60, gps.getLatitude(), 1e-9);
        assertEquals(11 + 31.066 / 60, gps.getLongitude(), 1e-9);
        assertEquals(22.4f * 0.5144f, gps.getSpeed(), 1e-4);
        assertEquals(84.4f, gps.getBearing(), 1e-4);
        assertEquals(545.7, gps.getAltitude(), 1e-4);
        assertEquals(0.9f, gps.getAccuracy(), 1e-6);
        assertEquals(1797508807000L, gps.getTime());
        assertEquals(gps.getLatitude(), lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude(), 0);

        assertEquals(Arrays.asList("0.9", "545.7", "1", "06", "0.9"), Arrays.asList(text(main, R.id.gpsInfoText1),
                text(main, R.id.gpsInfoText2), text(main, R.id.gpsInfoText3), text(main, R.id.gpsInfoText4),
                text(main, R.id.gpsInfoText5)));
        Object satView = main.findViewById(R.id.sattelitesView);
        assertEquals(10, ((List<?>) ReflectionHelpers.getField(satView, "logLines")).size());
        assertEquals("[1, 3, 11, 14, 22, 65, 66]",
                ((java.util.Map<?, ?>) ReflectionHelpers.getField(satView, "snrs")).keySet().toString());

        Notification notification = shadowOf(phone.run()).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title.toString());
        assertEquals(BtGpsProviderService.ACTION_STOP,
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void notificationStopEndsTheWorker() throws Exception {
        BtGpsProviderService service = startAndWaitForFix();
        final int before = statusBroadcasts().size();
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        phone.runUntil(() -> states().subList(before, states().size()).contains("NOT_RUNNING"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nmeaRules() throws Exception {
        prefs.edit().putBoolean("useRawHDOP", false).putBoolean("useGeoidCorrection", true).commit();
        play("GPGGA,101500.00,3351.000,S,15112.000,W,1,08,1.0,100.0,M,46.9,M,,",
                "GPGSA,A,3,04,05,,,,,,,,,,,2.0,1.2,1.6",
                "GPRMC,101500.00,A,3351.000,S,15112.000,W,0.0,0.0,010126,,,A",
                "GPGGA,101501.00,3351.000,N,15112.000,E,2,08,1.0,100.0,M,46.9,M,,",
                "GPGSA,A,3,04,05,,,,,,,,,,,2.0,1.2,1.6",
                "GPRMC,101501.20,A,3351.000,N,15112.000,E,0.0,0.0,010126,,,A");
        phone.runUntil(() -> locations().size() >= 2);
        Location south = locations().get(0);
        Location north = locations().get(1);
        assertEquals(-(33 + 51.0 / 60), south.getLatitude(), 1e-9);
        assertEquals(-(151 + 12.0 / 60), south.getLongitude(), 1e-9);
        assertEquals(33 + 51.0 / 60, north.getLatitude(), 1e-9);
        assertEquals(151 + 12.0 / 60, north.getLongitude(), 1e-9);
        assertEquals(146.9, south.getAltitude(), 1e-4);
        assertEquals(1.2f * 3f, south.getAccuracy(), 1e-5);
        assertEquals(1.2f * 2.5f, north.getAccuracy(), 1e-5);
        assertEquals(200, north.getTime() % 1000);
    }

    @Test
    public void satellitesOfTwoTalkersWithUsedPrns() throws Exception {
        startAndWaitForFix();
        Intent status = null;
        for (Intent i : phone.broadcasts) {
            if (i.hasExtra(BroadcastUtils.EXTRA_PRNS)) {
                status = i;
            }
        }
        int[] prns = status.getIntArrayExtra(BroadcastUtils.EXTRA_PRNS).clone();
        Arrays.sort(prns);
        assertEquals("[1, 3, 11, 14, 22, 65, 66]", Arrays.toString(prns));
        int[] used = status.getIntArrayExtra(BroadcastUtils.EXTRA_USED_IN_FIX_PRNS).clone();
        Arrays.sort(used);
        assertEquals("[1, 3, 11, 22, 65, 66]", Arrays.toString(used));
    }

    @Test
    public void receiverInit() throws Exception {
        prefs.edit().putString("gpsType", "S").putBoolean("sirfSwitchToNMEA", true).commit();
        startAndWaitForFix();
        byte[] sirf = phone.receiver.received();
        assertEquals(32, sirf.length);
        assertEquals((byte) 0xA0, sirf[0]);
        assertEquals((byte) 0x81, sirf[4]);
        assertEquals((byte) 0xB3, sirf[31]);
    }

    @Test
    public void mtkInitStrings() throws Exception {
        prefs.edit().putString("gpsType", "M").putString("mtkCustomInit", "$PMTK104*37")
                .putString("mtkSBAS", "$PMTK313,1*2E").commit();
        startAndWaitForFix();
        assertEquals("$PMTK104*37\r\n$PMTK313,1*2E\r\n", new String(phone.receiver.received(), "UTF-8"));
    }

    @Test
    public void autoConnectSavesTheWorkingMethod() throws Exception {
        startAndWaitForFix();
        assertEquals("1", prefs.getString("gpsConnectMethod", null));
    }

    @Test
    public void unconfiguredStartPostsTheErrorNotification() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        phone.app.startService(new Intent(phone.app, BtGpsProviderService.class)
                .setAction(BtGpsProviderService.ACTION_START));
        phone.run();
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(BtGpsProviderService.ERROR_NOTIFICATION_ID));
        Thread.sleep(200);
        phone.run();
        assertFalse(states().contains("INITIALIZING"));
    }

    @Test
    public void streamFailureGivesErrorThenReconnects() throws Exception {
        prefs.edit().putString("gpsRegainConnectionAggressivity", "100")
                .putString("gpsRegainConnectionTimeout", "1500").commit();
        startAndWaitForFix();
        // Reading for longer than the timeout leaves the first failure a new run of attempts.
        Thread.sleep(2000);
        phone.receiver.fail();
        phone.runUntil(() -> "ERROR".equals(last(states())));
        ShadowBluetoothDevice.reset();
        GpsReceiver second = new GpsReceiver();
        second.play(getClass().getResourceAsStream("/drive.nmea"), 2);
        phone.runUntil(() -> "FIX".equals(last(states())));
        // A receiver that closes its stream is an error too.
        second.close();
        phone.runUntil(() -> "ERROR".equals(last(states())));
        ShadowBluetoothDevice.reset();
        new GpsReceiver().play(getClass().getResourceAsStream("/drive.nmea"), 2);
        phone.runUntil(() -> "FIX".equals(last(states())));
    }

    @Test
    public void streamFailureWithShutdownIfGpsOffEndsTheWorker() throws Exception {
        prefs.edit().putBoolean("shutdownIfGpsOff", true).commit();
        startAndWaitForFix();
        phone.receiver.fail();
        phone.runUntil(() -> "NOT_RUNNING".equals(last(states())));
        assertTrue(states().contains("ERROR"));
    }

    @Test
    public void bluetoothOffPausesReading() throws Exception {
        startAndWaitForFix();
        phone.runUntil(() -> phone.receiver.isDone());
        phone.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        phone.run();
        // The line being read when Bluetooth goes off is still handled.
        Thread.sleep(1500);
        phone.run();
        final int read = phone.broadcasts.size();
        Thread.sleep(2500);
        phone.run();
        assertEquals(read, phone.broadcasts.size());
        phone.app.startService(new Intent(phone.app, BtGpsProviderService.class)
                .setAction(BtGpsProviderService.ACTION_BROADCAST_CURRENT_STATUS));
        phone.runUntil(() -> phone.broadcasts.size() > read);
        assertTrue(statusBroadcasts().get(statusBroadcasts().size() - 1).getBooleanExtra("WORKER_RUNNING", false));
    }

    private BtGpsProviderService startAndWaitForFix() throws Exception {
        phone.receiver.play(getClass().getResourceAsStream("/drive.nmea"), 1);
        phone.app.startService(new Intent(phone.app, BtGpsProviderService.class)
                .setAction(BtGpsProviderService.ACTION_START));
        phone.runUntil(() -> "FIX".equals(last(states())));
        return phone.run();
    }

    private void play(String... sentences) throws Exception {
        StringBuilder nmea = new StringBuilder();
        for (String s : sentences) {
            int sum = 0;
            for (char c : s.toCharArray()) {
                sum ^= c;
            }
            nmea.append('$').append(s).append(String.format("*%02X\r\n", sum));
        }
        phone.receiver.play(new ByteArrayInputStream(nmea.toString().getBytes("US-ASCII")), 1);
        phone.app.startService(new Intent(phone.app, BtGpsProviderService.class)
                .setAction(BtGpsProviderService.ACTION_START));
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private List<Intent> statusBroadcasts() {
        List<Intent> result = new ArrayList<Intent>();
        for (Intent i : phone.broadcasts) {
            if (BtGpsProviderService.ACTION_STATUS_UPDATE.equals(i.getAction())) {
                result.add(i);
            }
        }
        return result;
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent i : statusBroadcasts()) {
            states.add(i.getBooleanExtra("INITIALIZING", false) ? "INITIALIZING"
                    : i.getBooleanExtra("CONNECTED", false) ? (i.getBooleanExtra("VALIDFIX", false) ? "FIX" : "NO_FIX")
                    : i.getBooleanExtra("RUNNING", false) ? "ERROR" : "NOT_RUNNING");
        }
        return states;
    }

    private List<Location> locations() {
        List<Location> result = new ArrayList<Location>();
        for (Intent i : phone.broadcasts) {
            if (BroadcastUtils.ACTION_LOCATION_UPDATE.equals(i.getAction())) {
                result.add((Location) i.getParcelableExtra(BroadcastUtils.EXTRA_LOCATION));
            }
        }
        return result;
    }

    private static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}

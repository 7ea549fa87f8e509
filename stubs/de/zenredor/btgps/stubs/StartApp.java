package de.zenredor.btgps.stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.zenredor.btgps.BtGpsProviderService;
import de.zenredor.btgps.ChooseGPSDevice;
import de.zenredor.btgps.Main;
import de.zenredor.btgps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command: a first-time user on the stand-in phone. Main opens, the user chooses the
 * stand-in receiver, comes back and taps start; the receiver plays the NMEA file (-Dnmea=FILE,
 * stubs/drive.nmea by default); it prints Main's five fields and the gps location, writes
 * target/main-screenshot.png, taps stop and prints the state that the service broadcasts.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpsReceiver.Shadow.class, TestProviders.class}, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        Main main = screen.get();

        main.findViewById(R.id.chooseGps).performClick();
        Intent choose = shadowOf(main).getNextStartedActivity();
        screen.pause().stop();
        ChooseGPSDevice chooser = Robolectric.buildActivity(ChooseGPSDevice.class, choose).setup().get();
        ListView devices = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < devices.getCount(); i++) {
            if (devices.getItemAtPosition(i).toString().startsWith(GpsReceiver.NAME)) {
                devices.performItemClick(devices.getAdapter().getView(i, null, devices), i, i);
            }
        }
        screen.restart().start().resume();
        phone.run();

        View fab = main.findViewById(R.id.fab);
        assertTrue("start button disabled", fab.isEnabled());
        phone.receiver.play(new FileInputStream(System.getProperty("nmea", "stubs/drive.nmea")), 50);
        fab.performClick();
        while (!phone.receiver.isDone()) {
            phone.run();
            Thread.sleep(50);
        }
        Thread.sleep(200);
        phone.run();

        String[] labels = {"HDOP", "Altitude", "Fix quality", "Satellites", "Accuracy"};
        int[] fields = {R.id.gpsInfoText1, R.id.gpsInfoText2, R.id.gpsInfoText3, R.id.gpsInfoText4, R.id.gpsInfoText5};
        for (int i = 0; i < fields.length; i++) {
            System.out.println(labels[i] + ": " + ((TextView) main.findViewById(fields[i])).getText());
        }
        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        System.out.println("gps location: " + lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));

        View window = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File file = new File("target/main-screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());

        fab.performClick();
        int before = phone.broadcasts.size();
        Intent status = null;
        for (long end = System.currentTimeMillis() + 10000; status == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            phone.run();
            for (Intent i : phone.broadcasts.subList(before, phone.broadcasts.size())) {
                if (BtGpsProviderService.ACTION_STATUS_UPDATE.equals(i.getAction()) && !i.getBooleanExtra("RUNNING", true)) {
                    status = i;
                }
            }
        }
        System.out.println("after stop: " + status.getExtras());
    }
}

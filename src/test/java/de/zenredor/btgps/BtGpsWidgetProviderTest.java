/*
 * Tests the home-screen widget: its button toggles the provider, and its indicator and GPS images
 * follow the status broadcasts. setUp stores the stub receiver's address, creates the widget
 * through the shadow widget manager and waits for a first broadcast, so each test starts from a
 * drawn widget. The helpers read an ImageView's drawable back as the resource id it was created
 * from, so images are compared by id.
 */
package de.zenredor.btgps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import de.zenredor.btgps.stubs.GpsReceiver;
import de.zenredor.btgps.stubs.Phone;
import de.zenredor.btgps.stubs.TestProviders;
import de.zenredor.btgps.stubs.WidgetHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpsReceiver.Shadow.class, TestProviders.class, WidgetHost.class})
public class BtGpsWidgetProviderTest {

    private Phone phone;
    private View widget;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putString("btGpsDevice", GpsReceiver.ADDRESS).commit();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(phone.app));
        // The returned view is the one the tests click and read back.
        widget = host.getViewFor(host.createWidget(BtGpsWidgetProvider.class, R.layout.btgps_appwidget));
        // Waits until phone.broadcasts is no longer empty, so the widget has been updated at least
        // once.
        phone.runUntil(() -> !phone.broadcasts.isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        phone.shutDown();
    }

    @Test
    public void buttonTogglesTheProvider() throws Exception {
        phone.receiver.play(getClass().getResourceAsStream("/drive.nmea"), 1);
        widget.findViewById(R.id.btn_gps).performClick();
        // Waits for both the on indicator and the end of the recorded data before the button is
        // pressed again.
        phone.runUntil(() -> images() == R.drawable.appwidget_settings_ind_on_c && phone.receiver.isDone());
        assertEquals(R.drawable.ic_appwidget_settings_gps_on, image(R.id.img_gps));
        widget.findViewById(R.id.btn_gps).performClick();
        phone.runUntil(() -> images() == R.drawable.appwidget_settings_ind_off_c);
        assertEquals(R.drawable.ic_appwidget_settings_gps_off, image(R.id.img_gps));
    }

    @Test
    public void statusBroadcastsPickTheImages() {
        // The arguments are running, initializing, connected and validFix. Not running gives the
        // off indicator, and running while initializing or connected without a fix gives the
        // invalid one. Connected with a fix gives on, and running with none of the other three set
        // gives the error indicator.
        assertEquals(R.drawable.appwidget_settings_ind_off_c, status(false, false, false, false));
        assertEquals(R.drawable.appwidget_settings_ind_on_invalid, status(true, true, false, false));
        assertEquals(R.drawable.appwidget_settings_ind_on_invalid, status(true, false, true, false));
        assertEquals(R.drawable.appwidget_settings_ind_on_c, status(true, false, true, true));
        assertEquals(R.drawable.appwidget_settings_ind_on_c_error, status(true, false, false, false));
        // After these running statuses the GPS image shows on.
        assertEquals(R.drawable.ic_appwidget_settings_gps_on, image(R.id.img_gps));
        // Android hands each broadcast to a new provider, which still draws the last status.
        AppWidgetManager widgets = AppWidgetManager.getInstance(phone.app);
        // The widget ids come from the widget manager, so the update reaches the widget that setUp
        // created.
        new BtGpsWidgetProvider().onReceive(phone.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgets.getAppWidgetIds(BtGpsWidgetProvider.THIS_APPWIDGET)));
        // The error indicator from the last status sent above is redrawn, not a default image.
        assertEquals(R.drawable.appwidget_settings_ind_on_c_error, images());
    }

    // Sends a status broadcast with the four flags as extras, runs the phone stub so it is
    // delivered, and returns the indicator's resource id.
    private int status(boolean running, boolean initializing, boolean connected, boolean validFix) {
        phone.app.sendBroadcast(new Intent(BtGpsProviderService.ACTION_STATUS_UPDATE)
                .putExtra("RUNNING", running).putExtra("INITIALIZING", initializing)
                .putExtra("CONNECTED", connected).putExtra("VALIDFIX", validFix));
        phone.run();
        return images();
    }

    private int images() {
        return image(R.id.ind_gps);
    }

    private int image(int id) {
        // getCreatedFromResId maps the drawable back to its resource id.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}

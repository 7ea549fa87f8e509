package de.zenredor.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void opensWithItsViewsAndMenu() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        for (int id : new int[]{R.id.fab, R.id.gpsInfoText1, R.id.gpsInfoText2, R.id.gpsInfoText3,
                R.id.gpsInfoText4, R.id.gpsInfoText5, R.id.sattelitesView, R.id.plugin_view}) {
            assertNotNull(main.findViewById(id));
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.chooseGps).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.explainTextView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.samsungWarning).getVisibility());

        ShadowActivity shadow = shadowOf(main);
        shadow.clickMenuItem(R.id.itemDonate);
        Intent donate = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals("http://www.btgps-home.example/btgps.html", donate.getDataString());
        shadow.clickMenuItem(R.id.itemGooglePlus);
        assertEquals("https://community.example/btgps", shadow.getNextStartedActivity().getDataString());
        shadow.clickMenuItem(R.id.itemPreferences);
        assertEquals(BTGPSPreferences.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }
}

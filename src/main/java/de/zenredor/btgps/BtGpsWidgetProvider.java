/*
 * Home screen widget that toggles the provider service and shows its state through two images.
 * Status broadcasts from the service fill static flags, and every redraw builds the views from
 * those flags and pushes them to all instances of this provider. Button clicks come back to this
 * same receiver as broadcasts marked with the alternative category and a data URI holding the
 * button id.
 */
package de.zenredor.btgps;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * Widget to start/stop the BTGPS service
 */
public class BtGpsWidgetProvider extends AppWidgetProvider {
    private static final String STATUS_BROADCAST_ACTION = "de.zenredor.btgps.Service";

    /**
     * Identifies this provider so updateWidget can update all its instances at once.
     */
    static final ComponentName THIS_APPWIDGET =
            new ComponentName("de.zenredor.btgps",
                    "de.zenredor.btgps.BtGpsWidgetProvider");
    /**
     * Flags from the last status broadcast, kept for the next provider instance. With the
     * defaults, the widget shows the off state.
     */
    private static boolean serviceRunning = false;
    private static boolean connectedToGps = false;
    private static boolean validFix = false;
    private static boolean initializing = false;
    /**
     * Encoded into the click intent's data URI as "custom:1" and compared in onReceive.
     */
    private static final int BUTTON_GPS = 1;


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Intent broadcastIntent = new Intent(context, BtGpsProviderService.class);
        broadcastIntent.setAction("btgps_broadcast_status");
        // Asks the service to broadcast its status so the first drawing can reflect the current
        // state instead of the default flags.
        context.startService(broadcastIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            // Every id receives the same views, since the content depends only on the static
            // flags.
            appWidgetManager.updateAppWidget(appWidgetIds[i], buildUpdate(context, appWidgetIds[i], true));
        }
    }


    private RemoteViews buildUpdate(Context context, int appWidgetId, boolean extraData) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.btgps_appwidget);

        Intent intent;
        PendingIntent btnIntent;

        // Click intent for the GPS button.
        intent = new Intent();
        intent.setClass(context, BtGpsWidgetProvider.class);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // The data URI makes this intent distinct per button and carries the id back to onReceive.
        intent.setData(Uri.parse("custom:" + BUTTON_GPS));
        btnIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */,
                intent, 0 /* no flags */);
        views.setOnClickPendingIntent(R.id.btn_gps, btnIntent);


        // Initializing takes precedence over the connection state. When connected, a valid fix
        // picks the on image and no fix picks the invalid one; running but not connected shows the
        // error image. When not running, the off images are used whatever the other flags say.
        if (serviceRunning) {
            views.setImageViewResource(R.id.img_gps, R.drawable.ic_appwidget_settings_gps_on);
            if (initializing) {
                views.setImageViewResource(R.id.ind_gps, R.drawable.appwidget_settings_ind_on_invalid);
            } else if (connectedToGps) {
                if (validFix) {
                    views.setImageViewResource(R.id.ind_gps, R.drawable.appwidget_settings_ind_on_c);
                } else {
                    views.setImageViewResource(R.id.ind_gps, R.drawable.appwidget_settings_ind_on_invalid);
                }
            } else {
                views.setImageViewResource(R.id.ind_gps, R.drawable.appwidget_settings_ind_on_c_error);
            }
        } else {
            views.setImageViewResource(R.id.img_gps, R.drawable.ic_appwidget_settings_gps_off);
            views.setImageViewResource(R.id.ind_gps, R.drawable.appwidget_settings_ind_off_c);
        }

        return views;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget actions, such as update and enable, before
        // the custom ones are checked.
        super.onReceive(context, intent);

        if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
            Uri data = intent.getData();
            // For "custom:1" the scheme-specific part is "1", which parses to BUTTON_GPS.
            int viewId = Integer.parseInt(data.getSchemeSpecificPart());
            if (viewId == BUTTON_GPS) {
                toggleGps(context);
            }
        } else if (STATUS_BROADCAST_ACTION.equals(intent.getAction())) {
            extractValuesFromBroadcast(intent);
        } else {
            // Other actions, including those the base class already dispatched, end here without a
            // redraw.
            return;
        }
        // After a toggle the flags are unchanged, so the images only change once a status
        // broadcast updates them.
        updateWidget(context, false);
    }

    private void extractValuesFromBroadcast(Intent intent) {
        // A missing RUNNING extra yields false and so the off state.
        serviceRunning = intent.getBooleanExtra("RUNNING", false);
        connectedToGps = intent.getBooleanExtra("CONNECTED", false);
        validFix = intent.getBooleanExtra("VALIDFIX", false);
        initializing = intent.getBooleanExtra("INITIALIZING", false);
    }

    private void toggleGps(Context context) {
        Intent broadcastIntent = new Intent(context, BtGpsProviderService.class);
        // Sends a toggle rather than start or stop, leaving the choice to the service.
        broadcastIntent.setAction("toggle_btgps_provider");
        context.startService(broadcastIntent);
    }

    public void updateWidget(Context context, boolean extraData) {

        RemoteViews views = buildUpdate(context, -1, extraData);
        final AppWidgetManager gm = AppWidgetManager.getInstance(context);
        gm.updateAppWidget(THIS_APPWIDGET, views);
    }

}

/*
 * Application entry point that, on each process start, preloads AsyncTask and then builds the
 * plugin connection list from PluginHelper, which other components read through the public plugins
 * field.
 */
package de.zenredor.btgps;

import android.app.Application;
import android.os.Process;
import android.util.Log;

import java.util.List;

public class App extends Application {

    /**
     * Reassigned as a new list on each refresh rather than updated in place.
     */
    public List<PluginHelper.PluginServiceConnection> plugins;

    @Override
    public void onCreate() {
        FixNoClassDefFoundError81083();
        super.onCreate();
        refeshPlugins();
    }

    public void refeshPlugins() {
        Log.d("PluginHelper", "refreshing " + Process.myPid());
        plugins = PluginHelper.getPlugings(this);
    }

    /**
     * Loads the AsyncTask class before anything else uses it.
     */
    private void FixNoClassDefFoundError81083() {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
    }

}

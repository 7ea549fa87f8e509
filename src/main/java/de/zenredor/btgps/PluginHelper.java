/*
 * Discovers plugin services through a package-manager query on a shared intent category and keeps
 * one PluginServiceConnection per bound plugin. Callers first get the list from getPlugings, which
 * only starts asynchronous binds, and may wait with awaitAll before forwarding calls. The boolean
 * forwarders combine answers with a logical AND, beforeParse chains a line through the plugins,
 * and getNMEA takes the first non-null answer. The ACTIVATED_PLUGINS preference holds the
 * activated package names and is read again by getPlugings and shutdownUnusedPlugins.
 */
package de.zenredor.btgps;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import de.zenredor.btgps.plugin.IBtgpsPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds plugin services that declare the "de.zenredor.btgps.PLUGIN" category, binds the activated
 * ones and passes each call on to every bound plugin.
 */
public class PluginHelper {

	private static final String TAG = "PluginHelper";
	/**
	 * Preference key shared with PluginsActivity; its value is package names joined with commas,
	 * such as "a.b,c.d".
	 */
	static final String ACTIVATED_PLUGINS = "pref_activated_plugins";

	/**
	 * Display data for one discovered plugin service, filled by getAllPlugins for the selection
	 * list.
	 */
	public static class PluginData {
		public String name;
		public String packageName;
		public Drawable icon;
	}

	/**
	 * Binding callback and handle for one plugin; service is null until the system reports the
	 * connection and again after a disconnect, and the forwarders absorb that by catching
	 * NullPointerException.
	 */
	public static class PluginServiceConnection implements ServiceConnection {
		public boolean connected;
		public boolean bound;
		public String packageName;
		public IBtgpsPlugin service;
		/**
		 * Opened on connect and closed on disconnect, so awaitConnection returns at once while
		 * connected and waits again after a drop.
		 */
		private ConditionVariable barrier = new ConditionVariable();

		public boolean awaitConnection(long millis) {
			// The check only logs; the call still blocks the current thread for up to millis.
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				Log.e(TAG, "don't call await on the main thread");
			}
			return barrier.block(millis);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder p) {
			connected = true;
			service = IBtgpsPlugin.Stub.asInterface(p);
			barrier.open();
			Log.d(TAG, "service connected "+name+"="+service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			connected = false;
			// Close before clearing service so that new waiters block until a reconnect.
			barrier.close();
			service = null;
			Log.d(TAG, "service disconnected "+name);
		}
	}

	/**
	 * Calls all available plugins.
	 * 
	 * @return true when all plugins returned true; false if there are no plugins.
	 */
	public static boolean setGpsInfo(int[] prns, float[] snrs, float[] elevations, float[] azimuths,
			int ephemerisMask, int almanacMask, int usedInFixMask, List<PluginServiceConnection> plugins) {
		// Starts false for an empty list, so no plugins means false. The plugin call sits before
		// && result so every plugin is still called after one has answered false. A call that
		// throws is logged and leaves result unchanged, so answers true, throws, true give true.
		boolean result = plugins != null && plugins.size() > 0;
		if (plugins == null) return false;
		for (PluginServiceConnection plugin : plugins) {
			try {
				result = plugin.service.setGpsInfo(prns, snrs, elevations, azimuths, ephemerisMask, almanacMask, usedInFixMask) && result;
			} catch (RemoteException e) {
				Log.d(TAG, "Problem calling plugin", e);
			} catch (NullPointerException e) {
				Log.d(TAG, "Problem calling plugin", e);
			}
		}
		return result;
	}

	/**
	 * Calls all available plugins.
	 * 
	 * @param location
	 *            the location handed to every plugin
	 * @return true when all plugins returned true; false if there are no plugins.
	 */
	public static boolean setLocation(Location location, List<PluginServiceConnection> plugins) {
		// Same combining rule as setGpsInfo: every plugin is called and the answers are ANDed.
		boolean result = plugins != null && plugins.size() > 0;
		if (plugins == null) return false;
		for (PluginServiceConnection plugin : plugins) {
			try {
				result = plugin.service.setLocation(location) && result;
			} catch (RemoteException e) {
				Log.d(TAG, "Problem calling plugin", e);
			} catch (NullPointerException e) {
				Log.d(TAG, "Problem calling plugin", e);
			}
		}
		return result;
	}

	public static boolean setStatus(int status, List<PluginServiceConnection> plugins) {
		boolean result = plugins != null && plugins.size() > 0;
		if (plugins == null) return false;
		for (PluginServiceConnection plugin : plugins) {
			try {
				result = plugin.service.setStatus(status) && result;
			} catch (RemoteException e) {
				Log.d(TAG, "Problem calling plugin", e);
			} catch (NullPointerException e) {
				Log.d(TAG, "Problem calling plugin", e);
			}
		}
		return result;
	}
	/**
	 * The lifecycle calls setup and tearDown use the same AND rule as setGpsInfo.
	 */
	public static boolean setup(List<PluginServiceConnection> plugins) {
		boolean result = plugins != null && plugins.size() > 0;
		if (plugins == null) return false;
		for (PluginServiceConnection plugin : plugins) {
			try {
				result = plugin.service.setup() && result;
			} catch (RemoteException e) {
				Log.d(TAG, "Problem calling plugin", e);
			} catch (NullPointerException e) {
				Log.d(TAG, "Problem calling plugin", e);
			}
		}
		return result;
	}
	public static boolean tearDown(List<PluginServiceConnection> plugins) {
		boolean result = plugins != null && plugins.size() > 0;
		if (plugins == null) return false;
		for (PluginServiceConnection plugin : plugins) {
			try {
				result = plugin.service.tearDown() && result;
			} catch (RemoteException e) {
				Log.d(TAG, "Problem calling plugin", e);
			} catch (NullPointerException e) {
				Log.d(TAG, "Problem calling plugin", e);
			}
		}
		return result;
	}

	/**
	 * Passes the line through the plugins in list order, each receiving the previous output: with
	 * plugins A then B the result is B(A(line)). A plugin that throws leaves the line unchanged
	 * for the next one. The list must not be null.
	 */
	public static String beforeParse(String line, List<PluginServiceConnection> plugins) {
		for (PluginServiceConnection plugin : plugins) {
			try {
				line = plugin.service.beforeParse(line);
			} catch (RemoteException e) {
				Log.d(TAG, "Problem calling plugin", e);
			} catch (NullPointerException e) {
				Log.d(TAG, "Problem calling plugin", e);
			}
		}
		return line;
	}

	/**
	 * Returns the first non-null NMEA string in list order, so earlier plugins take precedence;
	 * null when none answers or the list is empty. The list must not be null.
	 */
	public static String getNMEA(List<PluginServiceConnection> plugins) {
		for (PluginServiceConnection plugin : plugins) {
			try {
				String nmea = plugin.service.getNMEA();
				if (nmea != null) return nmea;
			} catch (RemoteException e) {
				Log.d(TAG, "Problem calling plugin", e);
			} catch (NullPointerException e) {
				Log.d(TAG, "Problem calling plugin", e);
			}
		}
		return null;
	}

	/**
	 * Asks all plugins for alternate source.
	 * 
	 * @return true when all plugins want the alternate source; false if there are no plugins.
	 */
	public static boolean useAlternateSource(List<PluginServiceConnection> plugins) {
		// One false answer from a connected plugin makes the result false; a plugin that is not
		// connected yet is skipped.
		boolean result = plugins != null && plugins.size() > 0;
		if (plugins == null) return false;
		for (PluginServiceConnection plugin : plugins) {
			try {
				result = plugin.service.useAlternateSource() && result;
			} catch (RemoteException e) {
				Log.d(TAG, "Problem calling plugin", e);
			} catch (NullPointerException e) {
				Log.d(TAG, "Problem calling plugin", e);
			}
		}
		return result;
	}

    /**
     * Asks all plugins for mock location usage.
     *
     * @return true when all plugins want no mock locations; false if there are no plugins.
     */
    public static boolean noMockLocations(List<PluginServiceConnection> plugins) {
        boolean result = plugins != null && plugins.size() > 0;
        if (plugins == null) return false;
        for (PluginServiceConnection plugin : plugins) {
            try {
                result = plugin.service.noMockLocations() && result;
            } catch (RemoteException e) {
                Log.d(TAG, "Problem calling plugin", e);
            } catch (NullPointerException e) {
                Log.d(TAG, "Problem calling plugin", e);
            }
        }
        return result;
    }



	/**
	 * Binds only services whose package appears in the preference. bindService only starts the
	 * bind; conn.service stays null until onServiceConnected runs, so callers should use awaitAll
	 * before forwarding calls.
	 */
	public static List<PluginServiceConnection> getPlugings(Context ctx) {

		Set<String> activatedPlugins = new HashSet<String>();
		// Split on commas into a set, e.g. "a.b,c.d" gives {a.b, c.d}, for quick membership checks
		// per resolved service.
		activatedPlugins.addAll(Arrays.asList(
				PreferenceManager.getDefaultSharedPreferences(ctx).getString(ACTIVATED_PLUGINS, "").split(",")));

		List<PluginServiceConnection> plugins = new ArrayList<PluginServiceConnection>();

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory("de.zenredor.btgps.PLUGIN");

		List<ResolveInfo> list = ctx.getPackageManager().queryIntentServices(mainIntent,
				PackageManager.GET_RESOLVED_FILTER);

		for (ResolveInfo ri : list) {
			// Filtering is by package name, so every matching service of an activated package is
			// bound.
			if (!activatedPlugins.contains(ri.serviceInfo.packageName)) continue;
			Intent serviceIntent = new Intent();
			ComponentName componentName =
					new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
			serviceIntent.setComponent(componentName);

			PluginServiceConnection conn = new PluginServiceConnection();
			conn.packageName = ri.serviceInfo.packageName;
			ctx.bindService(serviceIntent, conn, Service.BIND_AUTO_CREATE);
			// Marked bound right after the request so shutdownUnusedPlugins can unbind it even
			// before a connection arrives.
			conn.bound = true;
			plugins.add(conn);
		}
		return plugins;
	}

	/**
	 * Lists every installed plugin service, activated or not, without binding; PluginsActivity
	 * calls it off the main thread because labels and icons are loaded here.
	 */
	public static List<PluginData> getAllPlugins(Context ctx) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory("de.zenredor.btgps.PLUGIN");

		List<PluginData> result = new ArrayList<PluginData>();
		List<ResolveInfo> list = ctx.getPackageManager().queryIntentServices(mainIntent,
				PackageManager.GET_RESOLVED_FILTER);
		for (ResolveInfo ri : list) {
			PluginData pd = new PluginData();
			pd.name = ri.loadLabel(ctx.getPackageManager()).toString();
			pd.icon = ri.loadIcon(ctx.getPackageManager());
			pd.packageName = ri.serviceInfo.packageName;
			result.add(pd);
		}
		return result;
	}

	/**
	 * Unbinds only connections whose package is no longer in the preference and that are still
	 * bound, connected or not. Connections that are still activated stay bound.
	 */
	public static void shutdownUnusedPlugins(Context ctx, List<PluginServiceConnection> plugins) {
		if (plugins == null || plugins.size() == 0) return;
		Set<String> activatedPlugins = new HashSet<String>();
		activatedPlugins.addAll(Arrays.asList(
				PreferenceManager.getDefaultSharedPreferences(ctx).getString(ACTIVATED_PLUGINS, "").split(",")));
		for (PluginServiceConnection p : plugins) {
			// The bound flag keeps a second run over the same list from unbinding a connection
			// again.
			if (!activatedPlugins.contains(p.packageName) && p.bound) {
				ctx.unbindService(p);
				p.bound = false;
			}
		}
	}

	/**
	 * Waits for each connection in turn, up to 1000 ms each, so three unconnected plugins can
	 * block about three seconds. awaitConnection runs before the &&, so every connection is
	 * awaited even after one timed out. Returns true for a null or empty list.
	 */
	public static boolean awaitAll(List<PluginServiceConnection> plugins) {
		if (plugins == null) return true;
		boolean result = true;
		for (PluginServiceConnection p : plugins) {
			boolean connected = p.awaitConnection(1000);
			result = result && connected;
		}
		return result;
	}

}

/*
 * Reads NMEA sentences, either from a Bluetooth receiver or from plugins, turns them into Location
 * objects and feeds them to Android's mock (test) location providers, while a foreground
 * notification and status broadcasts report progress. onStartCommand maps start, stop, toggle and
 * status intents onto creating or stopping a Worker, which runs on its own thread and loops
 * through connect, read lines, parse and publish, retrying after errors until it is stopped or
 * times out. Fields such as validFix, satellites, fixQuality, altitude, geoid and currentAccuracy
 * are filled while GSA and GGA sentences are parsed, and are used when an RMC sentence becomes a
 * Location. BluetoothGuard pauses and resumes the worker on adapter state changes. When a
 * PluginHelper call returns true, the matching LocationManager step is skipped.
 */
package de.zenredor.btgps;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.SharedPreferencesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This class creates a bluetooth thread and collects informations about the
 * GPS and configuration. It also create a mockGPS {@link LocationProvider}
 * which will be filled with the stored persistent informations about the real
 * GPS.
 */
public class BtGpsProviderService extends Service {

    /**
     * Lifecycle states kept in the state field. Their ordinal() is what PluginHelper.setStatus
     * receives, so reordering the constants changes the numbers plugins see.
     */
    public enum RunningState {
        NOT_RUNNING,
        INITIALIZING,
        CONNECTED_VALID_FIX,
        CONNECTED_INVALID_FIX,
        ERROR
    }

    /**
     * Intent actions that onStartCommand handles. Toggle becomes start or stop depending on
     * whether a worker exists, and broadcast-status resends the current state.
     * ACTION_STATUS_UPDATE is the action of the outgoing status broadcast.
     */
    public static final String ACTION_START = "start_btgps_provider";
    public static final String ACTION_STOP = "stop_btgps_provider";
    public static final String ACTION_TOGGLE_SERVICE = "toggle_btgps_provider";
    public static final String ACTION_BROADCAST_CURRENT_STATUS = "btgps_broadcast_status";
    public static final String ACTION_STATUS_UPDATE = "de.zenredor.btgps.Service";

    /**
     * Extra keys of the status broadcast; sendStatusBroadcast sets each one as a boolean.
     */
    public static final String ACTION_STATUS_UPDATE_EXTRA_RUNNING = "RUNNING";
    public static final String ACTION_STATUS_UPDATE_EXTRA_INITIALIZING = "INITIALIZING";

    public static final String ACTION_STATUS_UPDATE_EXTRA_CONNECTED = "CONNECTED";
    public static final String ACTION_STATUS_UPDATE_EXTRA_VALIDFIX = "VALIDFIX";
    public static final String ACTION_STATUS_UPDATE_EXTRA_WORKER_RUNNING = "WORKER_RUNNING";

    /**
     * NOTIFICATON_ID is used for the foreground notification and also as the request code of its
     * content PendingIntent. The unconfigured-error notice uses its own id, so startForeground
     * does not replace it.
     */
    public static final int NOTIFICATON_ID = 181;
    public static final int ERROR_NOTIFICATION_ID = 182;

    /**
     * Request code of the PendingIntent behind the notification's stop button.
     */
    public static final int STOP_FROM_NOTIFICATION_REQUEST_CODE = 182;

    /**
     * Set by parseGPSLine from the RMC status field (true only for "A"). After every line it
     * decides between CONNECTED_VALID_FIX and CONNECTED_INVALID_FIX.
     */
    private boolean validFix;

    /**
     * Satellite count from GGA field 7, copied into each location's extras under "satellites".
     */
    private int satellites;

    /**
     * Fix quality from GGA field 6. When HDOP is scaled, a value of 1 selects gpsBaseError and any
     * other value selects dgpsBaseError.
     */
    private int fixQuality;

    /**
     * Altitude from GGA field 9. Each RMC location carries the altitude of the last GGA seen,
     * which is 0 before any GGA arrives.
     */
    private float altitude = 0f;

    /**
     * Accuracy from the GSA HDOP field. Values of 0 or below give the location an accuracy of 0.
     */
    private float currentAccuracy = 0;

    private static final String TAG = "btgps";

    /**
     * Stays true while lines arrive and is cleared after an IOException, so a notification tone
     * plays only for notifications built before the first error of a run.
     */
    private boolean firstError = true;
    /**
     * Geoid separation from GGA field 11, added to altitude only when geoidCorrection is on.
     */
    private float geoid = 0f;
    private int previousIcon = -1;

    /**
     * Null until the first updateState call; sendStatus treats null as NOT_RUNNING.
     */
    private RunningState state = null;

    /**
     * Replaced with App's refreshed plugin list on each accepted start.
     */
    private List<PluginHelper.PluginServiceConnection> plugins;

    /**
     * Null until the first start, and not cleared when the worker finishes.
     */
    private Worker worker = null;

    /**
     * Intents are handled on the main thread, so blocking work goes to new threads. A null intent
     * does nothing, and the result is always START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_TOGGLE_SERVICE.equals(action)) {
                if (worker == null) {
                    action = ACTION_START;
                } else {
                    action = ACTION_STOP;
                }
            }

            if (ACTION_START.equals(action)) {

                SharedPreferences sharedPreferences = getSharedPreferences();
                // A start is accepted only if a Bluetooth device address is saved or a plugin
                // supplies an alternate source; otherwise the intent is ignored.
                if (sharedPreferences.getString("btGpsDevice", null) != null ||
                        PluginHelper.useAlternateSource(((App) getApplication()).plugins)) {
                    // Unused plugins are shut down and the list refreshed before the field is
                    // reassigned, so the new worker and the configuration check below see the
                    // current plugins.
                    PluginHelper.shutdownUnusedPlugins(getApplication(), plugins);
                    ((App) getApplication()).refeshPlugins();
                    plugins = ((App) getApplication()).plugins;

                    // When the configuration check fails, only an error notification is posted and
                    // no worker is started.
                    if (!Util.isConfigured(getApplicationContext(),
                            PluginHelper.useAlternateSource(plugins),
                            PluginHelper.noMockLocations(plugins))) {
                        showErrorUnconfiguredNotification();
                        return START_STICKY;
                    }

                    // call the plugins in a new thread
                    final Runnable startWorkerTask = new Runnable() {

                        @Override
                        public void run() {
                            // wait for the plugin connections to be established
                            PluginHelper.awaitAll(plugins);

                            // A worker that is still running is left alone; one that has finished
                            // is replaced. updateState runs first, so the INITIALIZING
                            // notification shows before the thread starts.
                            if (worker == null || worker.isFinished()) {
                                updateState(RunningState.INITIALIZING);
                                worker = new Worker();
                                Thread thread = new Thread(worker);
                                thread.setName("BtGpsWorker");

                                thread.start();

                                sendStatus(state);
                            }
                        }
                    };
                    // The task runs off the main thread because PluginHelper.awaitAll blocks until
                    // the plugin connections are ready.
                    new Thread(startWorkerTask).start();
                }
            } else if (ACTION_STOP.equals(action)) {
                // stop() only clears a flag, and the worker ends after its current blocking read.
                // The broadcast therefore still carries the old state, with WORKER_RUNNING already
                // false.
                if (worker != null) {
                    worker.stop();
                    sendStatus(state);
                }
            } else if (ACTION_BROADCAST_CURRENT_STATUS.equals(action)) {
                Runnable broadcastStatusTask = new Runnable() {

                    @Override
                    public void run() {
                        sendStatus(state);
                    }
                };
                new Thread(broadcastStatusTask).start();
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Joins every non-null array in the map into one array, in HashMap iteration order. For
     * example, arrays of length 2 and 1 give a result of length 3.
     */
    private static int[] toOneArray(HashMap<String, int[]> src) {
        int size = 0;
        for (int[] array : src.values()) {
            if (array != null) {
                size += array.length;
            }
        }
        int[] result = new int[size];
        int index = 0;
        for (int[] array : src.values()) {
            if (array != null) {
                System.arraycopy(array, 0, result, index, array.length);
                index += array.length;
            }
        }
        return result;
    }

    /**
     * Float version of toOneArray, with the same joining and null skipping.
     */
    private static float[] toOneArrayFloat(HashMap<String, float[]> src) {
        int size = 0;
        for (float[] array : src.values()) {
            if (array != null) {
                size += array.length;
            }
        }
        float[] result = new float[size];
        int index = 0;
        for (float[] array : src.values()) {
            if (array != null) {
                System.arraycopy(array, 0, result, index, array.length);
                index += array.length;
            }
        }
        return result;
    }

    /**
     * Converts NMEA coordinates to standard coordinates.
     */
    private static double convertDegrees(String direction, String in) {
        boolean neg = direction.equals("S") || direction.equals("W");
        double sign = 1d;
        if (neg)
            sign = -1d;
        String min = "0";
        String deg = in;
        // NMEA gives ddmm.mmmm: the digits before the point, minus the last two, are degrees, and
        // the rest is minutes. For example, "4807.038" gives deg "48" and min "07.038", so 48 +
        // 7.038/60 ≈ 48.1173, negated for S or W. Without a point, the whole string is taken as
        // degrees.
        if (in.indexOf(".") > 0) {
            String num = in.substring(0, in.indexOf("."));
            int minStart = num.length() - 2;
            deg = num.substring(0, minStart);
            min = in.substring(deg.length());
        }
        return (Double.parseDouble(deg) + Double.parseDouble(min) / 60d) * sign;
    }

    /**
     * Returns the shared preferences of this Service.
     */
    private SharedPreferences getSharedPreferences() {
        // On Honeycomb and later, the named "<package>_preferences" file (the same file as the
        // default preferences) is opened with MODE_MULTI_PROCESS, so values written by another
        // process are reloaded.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                getSharedPreferences(getPackageName()+"_preferences",
                        MODE_MULTI_PROCESS) :
                PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Turns a state into the four flags (running, initializing, connected, validFix). ERROR counts
     * as running but not connected.
     */
    private void sendStatus(RunningState state) {
	    if (state == null) {
	        state = RunningState.NOT_RUNNING;
	    }
		switch (state) {
		case NOT_RUNNING:
			sendStatusBroadcast(false, false, false, false);
			break;
		case INITIALIZING:
			sendStatusBroadcast(true, true, false, false);
			break;
		case CONNECTED_VALID_FIX:
			sendStatusBroadcast(true, false, true, true);
			break;
		case CONNECTED_INVALID_FIX:
			sendStatusBroadcast(true, false, true, false);
			break;
		case ERROR:
			sendStatusBroadcast(true, false, false, false);
			break;
		}
	}

    private void sendStatusBroadcast(boolean running, boolean initializing, boolean connected, boolean validFix) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_STATUS_UPDATE);
        broadcastIntent.putExtra(ACTION_STATUS_UPDATE_EXTRA_RUNNING, running);
        broadcastIntent.putExtra(ACTION_STATUS_UPDATE_EXTRA_INITIALIZING, initializing);
        broadcastIntent.putExtra(ACTION_STATUS_UPDATE_EXTRA_CONNECTED, connected);
        broadcastIntent.putExtra(ACTION_STATUS_UPDATE_EXTRA_VALIDFIX, validFix);
        // This flag comes from the worker's running field, which stop() clears at once. It can
        // therefore be false while the reported state still says running.
        broadcastIntent.putExtra(ACTION_STATUS_UPDATE_EXTRA_WORKER_RUNNING, worker!=null && worker.running);
        sendBroadcast(broadcastIntent);
    }

	private void setForegroundAndNotification(RunningState state) {
		// Only the "not fixed" icon can be switched between grey and white by the preference; the
		// fixed and error icons are always white.
		int usedIcon = getSharedPreferences().getBoolean("alternativeIcons", false) ?
				R.drawable.ic_gps_not_fixed_grey : R.drawable.ic_gps_not_fixed_white;
		// NOT_RUNNING drops the foreground status and its notification. INITIALIZING forces a
		// rebuild without a tone. Each of the other states uses the tone stored under its own
		// preference key, and an empty default means no sound.
		switch (state) {
		case NOT_RUNNING:
			stopForeground(true);
			break;

		case INITIALIZING:
			setForegroundWithNotification(usedIcon, true,
					getString(R.string.notifyTicker), getString(R.string.notifyTitle),
					getString(R.string.notifyText), null);
			break;
		case CONNECTED_VALID_FIX:
			String fixTone = getSharedPreferences().getString("fixRingTone", "");
			setForegroundWithNotification(R.drawable.ic_gps_fixed_white, false,
					getString(R.string.notifyTicker), getString(R.string.notifyTitle),
					getString(R.string.notifyText), fixTone);
			break;
		case CONNECTED_INVALID_FIX:
			String noFixTone = getSharedPreferences().getString("noFixRingTone", "");
			setForegroundWithNotification(usedIcon, false,
					getString(R.string.notifyTicker), getString(R.string.notifyTitle),
					getString(R.string.notifyText), noFixTone);
			break;
		case ERROR:
			String warnTone = getSharedPreferences().getString("warnRingTone", "");
			setForegroundWithNotification(R.drawable.ic_gps_off_white, false,
					getString(R.string.notifyTickerError), getString(R.string.notifyTextError),
					getString(R.string.notifyTextError), warnTone);
			break;
		}

	}

	private void setForegroundWithNotification(int icon, boolean force,
			String tickerText, String title, String text, String tone) {
		
		// Without force, the rebuild is skipped when the icon equals previousIcon.
		if (!force && icon == previousIcon) {
			return;
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setAutoCancel(false)
                .setColor(getApplicationContext().getResources().getColor(R.color.primary))
                .setSmallIcon(icon)
                .setTicker(tickerText)
				.setContentTitle(title)
				.setContentText(text);

        // A sound is attached only when a tone URI is configured and firstError is still true.
        if (!TextUtils.isEmpty(tone) && firstError) {
            mBuilder.setSound(Uri.parse(tone));
        }

		Intent resultIntent = new Intent(this, Main.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the notification opens Main. Flags of 0 mean a PendingIntent with the same
		// request code is reused.
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				NOTIFICATON_ID, resultIntent, 0);
		mBuilder.setContentIntent(pendingIntent);

        Intent stopNotificationIntent = new Intent(this, BtGpsProviderService.class);
        stopNotificationIntent.setAction(ACTION_STOP);

        // The stop button sends ACTION_STOP back to this service, which goes through the stop
        // branch of onStartCommand.
        PendingIntent stopNotificationPendingIntent = PendingIntent.getService(this,
                STOP_FROM_NOTIFICATION_REQUEST_CODE, stopNotificationIntent, 0);
        mBuilder.addAction(R.drawable.ic_pause, getString(R.string.btnStop), stopNotificationPendingIntent);

		// Using the same id each time replaces the current foreground notification instead of
		// adding a new one.
		startForeground(NOTIFICATON_ID, mBuilder.build());
	}

    private void showErrorUnconfiguredNotification() {
        // Posted through the notification manager rather than as a foreground notification. It
        // auto-cancels when tapped and opens Main.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setColor(getApplicationContext().getResources().getColor(R.color.primary))
                .setSmallIcon(R.drawable.ic_gps_off_white)
                .setTicker(getString(R.string.notification_error_unconfigured_ticker))
                .setContentTitle(getString(R.string.notification_error_unconfigured_title))
                .setContentText(getString(R.string.notification_error_unconfigured_text));

        Intent resultIntent = new Intent(this, Main.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                NOTIFICATON_ID, resultIntent, 0);
        mBuilder.setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(ERROR_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Returns early when nothing changed, so the per-line calls from the read loop do not rebuild
     * the notification or rebroadcast. newState is passed to sendStatus explicitly because the
     * field is assigned last.
     */
    private void updateState(RunningState newState) {
		if (state == newState) {
			return;
		}
        PluginHelper.setStatus(newState.ordinal(), plugins);
		setForegroundAndNotification(newState);
		sendStatus(newState);
		state = newState;
	}

    /**
     * The Worker of this Thread which do all the work with regard to the
     * running thread.
     */
	class Worker implements Runnable {

		/**
		 * Settings read from preferences once at the start of run(); later changes apply only to a
		 * new worker.
		 */
		private boolean alsoMockNetworkProvider;
		private String btGpsDevice;
		private boolean autoToggleBluetooth;
		private boolean shutdownWhenGpsOff;
		private boolean useRawHDOP;
		private boolean geoidCorrection;
		private float gpsBaseError;
		private float dgpsBaseError;

		/**
		 * Set only at the very end of run(). onStartCommand uses it to decide whether a new worker
		 * may replace this one.
		 */
		private volatile boolean finished = false;

		/**
		 * Used-satellite PRNs gathered from GSA sentences. They pile up until the next location is
		 * published and then are cleared.
		 */
		private ArrayList<Integer> usedPrns = new ArrayList<Integer>();
		/**
		 * Keyed by the full sentence id, such as a GSV id per talker. Each id keeps its own arrays
		 * of equal length in all four maps.
		 */
		private HashMap<String, int[]> prns = new HashMap<String, int[]>();
		private HashMap<String, float[]> snrs = new HashMap<String, float[]>();
		private HashMap<String, float[]> elevations = new HashMap<String, float[]>();
		private HashMap<String, float[]> azimuths = new HashMap<String, float[]>();
		/**
		 * Cleared by BluetoothGuard when the adapter turns off. While false, the outer loop sleeps
		 * in one-second steps and the read loop exits.
		 */
		private volatile boolean receiving = true;
		/**
		 * Cleared by stop(), by a failed mock-provider setup, by a null socket, by the regain
		 * timeout, or by an error when shutdownIfGpsOff is set.
		 */
		private volatile boolean running = true;

		/**
		 * Registered at the start of run() and unregistered in its outer finally.
		 */
		private final BluetoothGuard receiver = new BluetoothGuard(this);

		public Worker() {

		}

		public boolean isFinished() {
			return this.finished;
		}

		@Override
		public void run() {

			boolean blueToothEnabled = false;
			try {
				SharedPreferences preferences = getSharedPreferences();
				alsoMockNetworkProvider = preferences.getBoolean(
						"overrideNetworkLocation", true);
				btGpsDevice = preferences.getString("btGpsDevice", null);
				autoToggleBluetooth = preferences.getBoolean("toggleBluetooth",
						false);
				shutdownWhenGpsOff = preferences.getBoolean("shutdownIfGpsOff",
						false);
				useRawHDOP = preferences.getBoolean("useRawHDOP", true);
				geoidCorrection = preferences.getBoolean("useGeoidCorrection",
						false);

				// Both values are stored as strings. An unparsable value throws out of run(), and
				// the outer finally still cleans up.
				String dgpsBaseString = preferences.getString("dgpsBaseError",
						"2.5");
				String gpsBaseString = preferences.getString("gpsBaseError", "3");
				dgpsBaseError = Float.parseFloat(dgpsBaseString);
				gpsBaseError = Float.parseFloat(gpsBaseString);
				validFix = false;
				// Start time of the current series of connection attempts. The flag marks that the
				// next attempt begins a new series.
				long timeOfFirstRegainConnTry = -1;
				// set whenever the next connection attempt starts a new timeout period
				boolean firstRegainConnTry = true;

				// A timeout of -1 means the worker never gives up. The aggressivity value is the
				// pause in milliseconds before retrying after an error.
				long gpsRegainConnectionTimeout = -1;
				long gpsRegainConnectionAggressivity = 0;

				String regainConnTimeout = preferences.getString(
						"gpsRegainConnectionTimeout", "-1");
				try {
					gpsRegainConnectionTimeout = Long
							.parseLong(regainConnTimeout);
				} catch (NumberFormatException e) {
					Log.e(TAG, "Unable to parse gpsRegainConnectionTimeout", e);
				}

				String regainConnAggressivity = preferences.getString(
						"gpsRegainConnectionAggressivity", "0");
				try {
					gpsRegainConnectionAggressivity = Long
							.parseLong(regainConnAggressivity);
				} catch (NumberFormatException e) {
					Log.e(TAG,
							"Unable to parse gpsRegainConnectionTimeout", e);
				}

				boolean useAlternateSource = false;

				// A Looper is prepared because Toast.makeText at the SecurityException handler
				// runs on this worker thread.
				Looper.prepare();

				LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

				registerReceiver(receiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED));
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				// If Bluetooth is off, receiving is cleared before enable(), so the loop idles
				// until BluetoothGuard sees STATE_ON. blueToothEnabled keeps the original state
				// for the restore in the outer finally.
				if (autoToggleBluetooth) {
					blueToothEnabled = adapter.isEnabled();
					if (!blueToothEnabled) {
						setReceiving(false);
						adapter.enable();
					}
				}
				while (running) {
					if (!receiving) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Log.e(TAG, "Interrupted while waiting in idle.", e);
						}
						continue;
					}
					// Records the start of a new attempt series, either on the first attempt or
					// after the read loop has handled a line.
					if (firstRegainConnTry) {
						timeOfFirstRegainConnTry = System
								.currentTimeMillis();
						Log.i(TAG, "timeOfFirstRegainConnTry = "
								+ timeOfFirstRegainConnTry);
						firstRegainConnTry = false;
					}
					// Unless a plugin does the setup, mock GPS (with altitude, speed and bearing)
					// and optionally network providers are added. A SecurityException, thrown when
					// mock locations are not allowed, shows a toast and ends the worker.
					if (!PluginHelper.setup(plugins)) {
						try {
							locationManager.addTestProvider(
									LocationManager.GPS_PROVIDER, false, false, false,
									false, true, true, true,
									Criteria.POWER_LOW,
									Criteria.ACCURACY_FINE);
							if (alsoMockNetworkProvider) {
								locationManager.addTestProvider(
										LocationManager.NETWORK_PROVIDER, true, false, true,
										true, false, false, false,
										Criteria.POWER_MEDIUM,
										Criteria.ACCURACY_FINE);
							}
							// The providers report TEMPORARILY_UNAVAILABLE until the socket
							// connects.
							locationManager.setTestProviderStatus(
									LocationManager.GPS_PROVIDER,
									LocationProvider.TEMPORARILY_UNAVAILABLE, null,
									System.currentTimeMillis());
							if (alsoMockNetworkProvider) {
								locationManager.setTestProviderStatus(
										LocationManager.NETWORK_PROVIDER,
										LocationProvider.TEMPORARILY_UNAVAILABLE, null,
										System.currentTimeMillis());
							}
							
						} catch (SecurityException e) {
							Toast.makeText(BtGpsProviderService.this,
									getString(R.string.errorMockLocationNotAllowed),
									Toast.LENGTH_LONG).show();
							running = false;
							break;
						}
					}
					OutputStream os = null;
					BluetoothSocket socket = null;
					InputStream is = null;
					try {
						
						// The plugin setup result decides whether the test providers are enabled
						// here.
						boolean pluginsSetUp = PluginHelper.setup(plugins);
						useAlternateSource = PluginHelper.useAlternateSource(plugins);
						if (!pluginsSetUp) {
							locationManager
									.setTestProviderEnabled(
											LocationManager.GPS_PROVIDER,
											true);
							if (alsoMockNetworkProvider) {
								locationManager
										.setTestProviderEnabled(
												LocationManager.NETWORK_PROVIDER,
												true);
							}
						}

						if (!useAlternateSource) {
							// The saved device address is used only on the Bluetooth path. With an
							// alternate source, no socket is opened and lines come from the
							// plugins.
							BluetoothDevice remoteDevice = adapter
									.getRemoteDevice(btGpsDevice);
							socket = connect(preferences, remoteDevice);
	
							// A null socket means none of the connect methods produced one.
							// Clearing running stops the worker, and the read loop below is
							// skipped.
							if (socket == null) {
								running = false;
							} else {
								// Discovery is cancelled before connect() because an ongoing
								// discovery slows RFCOMM connections. connect() blocks, and a
								// failure throws IOException into the retry handling.
								adapter.cancelDiscovery();
								socket.connect();
								if (!pluginsSetUp) {
									locationManager.setTestProviderStatus(
											LocationManager.GPS_PROVIDER,
											LocationProvider.AVAILABLE, null,
											System.currentTimeMillis());
									if (alsoMockNetworkProvider) {
										locationManager
												.setTestProviderStatus(
														LocationManager.NETWORK_PROVIDER,
														LocationProvider.AVAILABLE,
														null,
														System.currentTimeMillis());
									}
								}
	
								is = socket.getInputStream();
								// The receiver-specific setup bytes are sent after the input
								// stream is obtained. The returned output stream is kept so the
								// finally block can close it.
								os = setupReceiver(socket);
							}
						}
						while (running && receiving) {
							String line;
							if (useAlternateSource) {
								line = PluginHelper.getNMEA(plugins);
                            } else {
                                // The end of the stream is turned into an IOException, so a
                                // dropped connection takes the same retry path as any other
                                // Bluetooth error.
                                line = readLine(is);
                                if (line == null) throw new IOException("End of stream");
                            }
							if (line != null) {
								line = PluginHelper.beforeParse(line, plugins);
							}
							// Any pass through the read loop, even with a null line, starts a
							// fresh timeout series for the next error and lets the next error
							// notification play its tone.
							firstRegainConnTry = true;
							firstError = true;
							if (line != null) {
								BroadcastUtils.sendNmea(BtGpsProviderService.this, line);
								// Status parsing runs first so GSV and GSA data are current.
								// parseGPSLine returns a Location only for RMC; GSA and GGA only
								// update fields used by later RMCs.
								parseGPSStatus(line);
								Location l = parseGPSLine(line);
								if (l != null) {
									if (!PluginHelper.setLocation(l, plugins)) {
										locationManager.setTestProviderLocation(
												LocationManager.GPS_PROVIDER, l);
										if (alsoMockNetworkProvider) {
											// The network provider gets a copy of the same fix
											// with only the provider name changed.
											Location networkLocation = new Location(l);
											networkLocation.setProvider(
													LocationManager.NETWORK_PROVIDER);
											locationManager.setTestProviderLocation(
													LocationManager.NETWORK_PROVIDER,
													networkLocation);
										}
										locationManager
												.setTestProviderStatus(
														LocationManager.GPS_PROVIDER,
														LocationProvider.AVAILABLE,
														null,
														System.currentTimeMillis());
									}
									BroadcastUtils.sendLocation(BtGpsProviderService.this, l);
									// Satellite info is sent only after at least one GSV has been
									// parsed. Each mask sets bit (PRN-1), and the arrays are built
									// afresh from the maps for each consumer.
									if (prns.size() != 0) {
										int[] usedPrnsInt = new int[usedPrns.size()];
										int pos = 0;
										for (int v : usedPrns) {
											usedPrnsInt[pos++] = v;
										}
										int inViewBits = makeMask(toOneArray(prns));
										int usedBits = makeMask(usedPrnsInt);
										int inViewBitsGpgsv = makeMask(toOneArray(prns));
										PluginHelper.setGpsInfo(toOneArray(prns),
												toOneArrayFloat(snrs),
												toOneArrayFloat(elevations),
												toOneArrayFloat(azimuths),
												inViewBits, inViewBitsGpgsv, usedBits, plugins);
										BroadcastUtils.sendStatus(
												BtGpsProviderService.this,
												toOneArray(prns),
												toOneArrayFloat(snrs),
												toOneArrayFloat(elevations),
												toOneArrayFloat(azimuths),
												inViewBits,
												inViewBitsGpgsv, usedBits, usedPrnsInt);
									}
									// Clearing after every published location makes the next
									// location report only PRNs from GSA sentences seen since.
									usedPrns.clear();
								}
							}
							if (validFix) {
								updateState(RunningState.CONNECTED_VALID_FIX);
							} else {
								updateState(RunningState.CONNECTED_INVALID_FIX);
							}
						}
					} catch (IOException e) {
						// Plugins and the notification switch to ERROR, and firstError is cleared
						// after updateState, so only this first error notification gets a tone.
						Log.e(TAG, "Bluetooth error", e);
						PluginHelper.setStatus(RunningState.ERROR.ordinal(), plugins);
						updateState(RunningState.ERROR);
						firstError = false;
						// Time since the current run of failed attempts began; an error after the
						// read loop ran starts a new run. A timeout of -1 means the worker never
						// gives up.
						long gpsConnTestRunTime = System.currentTimeMillis()
								- timeOfFirstRegainConnTry;
						// For example, with a timeout of 60000, a first failing attempt at t=0 and
						// a later error at t=65000 with no line read in between, 65000 >= 60000,
						// so the worker gives up.
						if (gpsRegainConnectionTimeout != -1 && !firstRegainConnTry
								&& gpsConnTestRunTime >= gpsRegainConnectionTimeout) {
							Log.i(TAG, "Giving up, conn timeout was "
									+ gpsRegainConnectionTimeout
									+ " start="
									+ timeOfFirstRegainConnTry
									+ " now="
									+ System.currentTimeMillis()
									+ " time since last try="
									+ gpsConnTestRunTime);
							running = false;
						}
						// With shutdownIfGpsOff the first error ends the worker. Otherwise it
						// sleeps for the aggressivity delay (0 means retry at once) and the outer
						// loop tries again.
						if (!shutdownWhenGpsOff) {
							try {
								Thread.sleep(gpsRegainConnectionAggressivity);
							} catch (InterruptedException e1) {
								Log.e(TAG,
										"Interrupted while waiting for gpsRegainConnAggressivity",
										e1);
							}
						} else {
							running = false;
						}
					} finally {
						try {
							
							// This runs after every attempt, successful or not, so the test
							// providers are added again at the start of the next attempt. Unless a
							// plugin does the teardown, GPS is marked AVAILABLE and both providers
							// are removed.
							if (!PluginHelper.tearDown(plugins)) {
								locationManager
										.setTestProviderStatus(
												LocationManager.GPS_PROVIDER,
												LocationProvider.AVAILABLE,
												null,
												System.currentTimeMillis());
								locationManager
										.removeTestProvider(LocationManager.GPS_PROVIDER);
								if (alsoMockNetworkProvider) {
									locationManager
											.removeTestProvider(LocationManager.NETWORK_PROVIDER);
								}
								// Exceptions from clearing the enabled flag after removal are
								// ignored, so they cannot stop the stream and socket from being
								// closed below.
								try {
									locationManager
											.clearTestProviderEnabled(LocationManager.GPS_PROVIDER);
									if (alsoMockNetworkProvider) {
										locationManager
												.clearTestProviderEnabled(LocationManager.NETWORK_PROVIDER);
									}
								}
								catch(Exception ex) {
								}
							}

						} catch (SecurityException e) {
							Log.e(TAG, "Unexpected exception", e);
						} catch (IllegalArgumentException e) {
							Log.e(TAG, "Unexpected exception", e);
						} catch (NullPointerException e) {
							Log.e(TAG, "Unexpected exception", e);
						} finally {
							// Each stream and the socket are closed separately, so a failure in
							// one close does not skip the others.
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {
									Log.e(TAG,
											"Unable to close input stream the old way.",
											e);
								}
							}
							if (os != null) {
								try {
									os.close();
								} catch (IOException e) {
									Log.e(TAG,
											"Unable to close output stream the old way.",
											e);
								}
							}
							if (socket != null) {
								try {
									socket.close();
								} catch (IOException e) {
									Log.e(TAG,
											"Unable to close the socket the old way.",
											e);
								}
							}
						}
					}
				}
				
			} finally {
				// blueToothEnabled is set only when autoToggleBluetooth is on, so this restore
				// runs only then. An adapter that was off at start is switched off again, and one
				// that was on is kept on.
				if (autoToggleBluetooth) {
					BluetoothAdapter adapter2 = BluetoothAdapter
							.getDefaultAdapter();
					if (!blueToothEnabled) {
						adapter2.disable();
					} else {
						adapter2.enable();
					}
				}
				try {
					// Unregistering fails with IllegalArgumentException if run() threw before
					// registering; that case is ignored.
					unregisterReceiver(receiver);
				} catch (IllegalArgumentException e) {
				}
				// finished is set before the NOT_RUNNING update, so a start arriving then may
				// create a new worker while the foreground notification is being removed.
				BtGpsProviderService.this.stopSelf();
				finished = true;
				updateState(RunningState.NOT_RUNNING);
			}
		}

		public void setReceiving(boolean receiving) {
			this.receiving = receiving;
		}

		/**
		 * Only sets the flag. The worker stops after its current blocking read or sleep, not at
		 * once.
		 */
		public void stop() {
			running = false;
		}

		/**
		 * Method codes: 1 is the reflective insecure channel-1 socket, 2 the insecure
		 * service-record socket, 3 the reflective secure channel-1 socket, and 4 the secure
		 * service-record socket. With 0, each is tried in that order until one returns a socket,
		 * and that code is saved, so later runs try only it.
		 */
		@SuppressLint("CommitPrefEdits")
		private BluetoothSocket connect(SharedPreferences preferences,
				BluetoothDevice remoteDevice) throws IOException {
			BluetoothSocket socket = null;
			int gpsConnectMethodForced = Integer.parseInt(
					preferences.getString("gpsConnectMethod", "0"));
			int gpsConnectMethodWorking = -1;

			// Try the configured method, or all methods in turn if none is set:

			if (gpsConnectMethodForced == 1 || gpsConnectMethodForced == 0) {
				try {
					Method m = remoteDevice.getClass().getMethod(
							"createInsecureRfcommSocket", new Class[] { int.class });
					socket = (BluetoothSocket) m.invoke(remoteDevice, 1);
					Log.d(TAG, "Insecure rfcomm socket (via reflective code) was "
							+ socket);
					if (socket != null)
						gpsConnectMethodWorking = 1;
				} catch (SecurityException | IllegalArgumentException
						| NoSuchMethodException | IllegalAccessException
						| InvocationTargetException e) {
				}
			}

			if ((gpsConnectMethodForced == 2 || gpsConnectMethodForced == 0)
					&& socket == null) {
				socket = remoteDevice
						.createInsecureRfcommSocketToServiceRecord(UUID
								.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				Log.d(TAG, "Insecure rfcomm socket was " + socket);
				if (socket != null)
					gpsConnectMethodWorking = 2;
			}

			if ((gpsConnectMethodForced == 3 || gpsConnectMethodForced == 0)
					&& socket == null) {
				try {
					Method m = remoteDevice.getClass().getMethod(
							"createRfcommSocket", new Class[] { int.class });
					socket = (BluetoothSocket) m.invoke(remoteDevice, 1);
					Log.d(TAG, "Secure rfcomm socket (via reflective code) was "
							+ socket);
					if (socket != null)
						gpsConnectMethodWorking = 3;
				} catch (SecurityException | IllegalArgumentException
						| NoSuchMethodException | IllegalAccessException
						| InvocationTargetException e) {
				}
			}

			if ((gpsConnectMethodForced == 4 || gpsConnectMethodForced == 0)
					&& socket == null) {
				socket = remoteDevice
						.createRfcommSocketToServiceRecord(UUID
								.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				Log.d(TAG, "Secure rfcomm socket was " + socket);
				if (socket != null)
					gpsConnectMethodWorking = 4;
			}

			// The saved code only records which method returned a socket; whether that socket can
			// connect is found out later by socket.connect().
			if (gpsConnectMethodForced == 0
					&& gpsConnectMethodWorking != -1) {
				SharedPreferences.Editor editor = preferences
						.edit();
				editor.putString("gpsConnectMethod",
						"" + gpsConnectMethodWorking);

				SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
			}
			return socket;
		}

		/**
		 * Sets bit (PRN-1) for each PRN. For example, PRNs 1 and 3 give binary 101, which is 5.
		 */
		private int makeMask(int... PRNs) {
			int mask = 0;
			for (int i = 0; i < PRNs.length; i++) {
				mask |= 1 << (PRNs[i] - 1);
			}
			return mask;
		}

		/**
		 * Empty or null fields count as 0; any other text that is not a number throws
		 * NumberFormatException.
		 */
		private float parseFloat(String v) {
			if (v == null || v.length() <= 0) {
				return 0f;
			}
			return Float.parseFloat(v);
		}

		/**
		 * Returns a Location only for an RMC sentence. GSA and GGA sentences update the service
		 * fields and return null, and any exception is logged and also gives null.
		 */
		private Location parseGPSLine(String line) {
			if (line != null) {
				try {
					if (line.length() <= 3) {
						return null;
					}
					// Removes the last three characters, which are the "*hh" checksum because
					// readLine already dropped the CR. A trailing empty field gets "0" appended,
					// because String.split drops trailing empty strings.
					line = line.substring(0, line.length() - 3);
					if (line.endsWith(",")) {
						line = line + "0";
					}
					String[] parts = line.split("[,]");
					if (parts.length > 0) {
						String lineHeader = parts[0];
						// RMC fields used: 1 is time, 2 is status, 3 to 6 are latitude and
						// longitude with hemispheres, 7 is speed in knots, 8 is course and 9 is
						// the date.
						if (lineHeader.endsWith("RMC") && parts.length > 8) {
							if ("A".equals(parts[2])) {
								validFix = true;
							} else {
								validFix = false;
							}
							int hour = -1;
							int minute = -1;
							int second = -1;
							int millisecond = 0;
							int day = -1;
							int month = -1;
							int year = -1;
							String utcTime = parts[1];
							String utcDate = parts[9];
							Calendar fixTime = null;
							// Time is hhmmss(.sss) and date is ddmmyy. For "123519.5", the
							// fraction "5" is padded to "500" milliseconds, and a two-digit year
							// is read as 2000 plus yy. Without a usable date, the current system
							// time is used.
							if (utcTime.length() >= 6 && utcDate.length() == 6) {
								String hourStr = utcTime.substring(0, 2);
								String minuteStr = utcTime.substring(2, 4);
								String secondStr = utcTime.substring(4, 6);
								String millisecondStr = "0";
								if (utcTime.length() > 7) {
									millisecondStr = (utcTime.substring(7) + "00").substring(0, 3);
								}
								String dayStr = utcDate.substring(0, 2);
								String monthStr = utcDate.substring(2, 4);
								String yearStr = utcDate.substring(4, 6);
								hour = parseInt(hourStr);
								minute = parseInt(minuteStr);
								second = parseInt(secondStr);
								millisecond = parseInt(millisecondStr);
								day = parseInt(dayStr);
								month = parseInt(monthStr);
								year = parseInt(yearStr);
								fixTime = Calendar.getInstance(TimeZone
										.getTimeZone("UTC"));
								fixTime.set(Calendar.HOUR_OF_DAY, hour);
								fixTime.set(Calendar.MINUTE, minute);
								fixTime.set(Calendar.SECOND, second);
								fixTime.set(Calendar.MILLISECOND, millisecond);
								fixTime.set(Calendar.DATE, day);
								fixTime.set(Calendar.MONTH, month - 1);
								fixTime.set(Calendar.YEAR, year + 2000);
							}

							String latStr = parts[3];
							String latDir = parts[4];
							String lonStr = parts[5];
							String lonDir = parts[6];
							float speed = 0f;
							float heading = 0f;
							if (parts[7] != null && parts[7].length() > 0) {
								speed = parseFloat(parts[7]);
							}
							if (parts[8] != null && parts[8].length() > 0) {
								heading = parseFloat(parts[8]);
							}

							double lat = convertDegrees(latDir, latStr);
							double lon = convertDegrees(lonDir, lonStr);
							Location l = new Location(LocationManager.GPS_PROVIDER);
							l.setLatitude(lat);
							l.setLongitude(lon);
							l.setBearing(heading);
							// Converts knots to metres per second: 10 knots becomes 5.144 m/s.
							l.setSpeed(0.5144f * speed);
							l.setAltitude(altitude);
							if (geoidCorrection) {
								l.setAltitude(altitude + geoid);
							}

							if (currentAccuracy > 0) {
								l.setAccuracy(currentAccuracy);
							} else {
								l.setAccuracy(0f);
							}

							Bundle extras = new Bundle();
							extras.putInt("satellites", satellites);
							l.setExtras(extras);
							if (fixTime != null) {
								l.setTime(fixTime.getTimeInMillis());
							} else {
								l.setTime(System.currentTimeMillis());
							}
							// Stamps elapsed-realtime nanoseconds on API 17 and later through
							// reflection. A failure there is caught below and makes the whole
							// sentence yield null.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
								Method m = Location.class
										.getDeclaredMethod("setElapsedRealtimeNanos",
												long.class);
								Method systemNanos = SystemClock.class
										.getDeclaredMethod("elapsedRealtimeNanos");
								Long nanos = (Long) systemNanos.invoke(null);
								m.invoke(l, nanos.longValue());
							}
							return l;
						} else if (lineHeader.endsWith("GSA")) {
							// GSA field 16 is HDOP. Scaled, an HDOP of 1.2 with fixQuality 1 and
							// gpsBaseError 3 gives 3.6; with another quality and a dgpsBaseError
							// of 2.5 it gives 3.0.
							if (parts.length >= 17) {
								String hdop = parts[16];
								if (hdop == null || hdop.length() <= 0) {
									// no op
								} else if (useRawHDOP) {
									currentAccuracy = parseFloat(hdop);
								} else {
									currentAccuracy = parseFloat(hdop);
									currentAccuracy = currentAccuracy
											* (fixQuality == 1 ? gpsBaseError
													: dgpsBaseError);
								}
							}
						} else if (lineHeader.endsWith("GGA")) {
							// GGA fields used: 6 is fix quality, 7 is the satellite count, 9 is
							// altitude and 11 is geoid separation. Empty fields keep the previous
							// values.
							if (parts.length >= 9) {
								String alt = parts[9];
								if (alt == null || alt.length() <= 0) {
									// no op
								} else {
									altitude = Float.parseFloat(alt);
								}
								String sat = parts[7];
								if (sat == null || sat.length() <= 0) {
									// no op
								} else {
									satellites = parseInt(sat);
								}

								String quality = parts[6];
								if (!TextUtils.isEmpty(quality)) {
									fixQuality = parseInt(quality);
								}
							}
							if (parts.length >= 12) {
								String g = parts[11];
								if (g == null || g.length() <= 0) {
									// no op
								} else {
									geoid = Float.parseFloat(g);
								}
							}
						}
					}
				} catch (Throwable t) {
					// Throwable is caught so a malformed sentence is logged and skipped without
					// ending the read loop.
					Log.e(TAG, "Unexpected error:" + line, t);
				}
			}
			return null;
		}

		/**
		 * GSV field 2 is the message number and field 3 is the satellite total. Each message fills
		 * groups of four fields (PRN, elevation, azimuth, SNR) starting at slot (number-1)*4. For
		 * example, message 2 fills slots 4 to 7.
		 */
		private void parseGPSStatus(String line) {
			if (line != null) {
				try {
					if (line.length() < 3) {
						return;
					}
					line = line.substring(0, line.length() - 3);
					if (line.endsWith(",")) {
						line = line + "0";
					}
					String[] parts = line.split("[,]");
					if (parts.length > 0) {
						String nmeaId = parts[0];
						if (nmeaId.endsWith("GSV")) {
							int count = parseInt(parts[3]);
							// Arrays are reallocated only when the satellite total for this
							// sentence id changes, so partial updates across several GSV messages
							// keep earlier entries.
							if (prns.get(nmeaId) == null
									|| prns.get(nmeaId).length != count) {
								prns.put(nmeaId, new int[count]);
								snrs.put(nmeaId, new float[count]);
								elevations.put(nmeaId, new float[count]);
								azimuths.put(nmeaId, new float[count]);
							}
							int numPart = parseInt(parts[2]);
							int startIdx = (numPart - 1) * 4;
							for (int i = 4, j = startIdx; i < parts.length - 1; i += 4, j++) {
								prns.get(nmeaId)[j] = parseInt(parts[i]);
								snrs.get(nmeaId)[j] = parseFloat(parts[i + 3]);
								elevations.get(nmeaId)[j] = parseFloat(parts[i + 1]);
								azimuths.get(nmeaId)[j] = parseFloat(parts[i + 2]);
							}
						} else if (nmeaId.endsWith("GSA")) {
							// GSA fields 3 to 14 are the used-satellite PRNs. Empty fields are
							// skipped, and values are appended to usedPrns until the next location
							// clears it.
							for (int i = 3; i < 15; i++) {
								if (parts[i].length() == 0) {
									continue;
								}
								usedPrns.add(parseInt(parts[i]));
							}
						}

					}
				} catch (Throwable t) {
					Log.e(TAG, "Unexpected error:" + line, t);
				}
			}
		}

		/**
		 * Empty or null fields count as 0; any other text that is not a number throws
		 * NumberFormatException.
		 */
		private int parseInt(String v) {
			if (v == null || v.length() <= 0) {
				return 0;
			}
			return Integer.parseInt(v);
		}



		/**
		 * For type "S", a fixed binary message is optionally written. For type "M", each
		 * configured string is written in turn followed by CRLF, skipping any that are null. Other
		 * types write nothing.
		 */
		private OutputStream setupReceiver(BluetoothSocket socket) throws IOException {
			OutputStream os = socket.getOutputStream();
			SharedPreferences sp = getSharedPreferences();
			String gpsType = sp.getString("gpsType", "O");
			if ("S".equals(gpsType)) {
				boolean sirfSwitchToNMEA = sp.getBoolean(
						"sirfSwitchToNMEA", false);
				if (sirfSwitchToNMEA) {
					// Start Sequence
					os.write((byte) 0xA0);
					os.write((byte) 0xA2);
					// message length
					os.write(0);
					os.write((byte) 0x18);
					// Message ID
					os.write((byte) 0x81);
					// message payload
					os.write(2);
					os.write(1);
					os.write(1);
					os.write(0);
					os.write(1);
					os.write(1);
					os.write(1);
					os.write(5);
					os.write(1);
					os.write(1);
					os.write(1);
					os.write(0);
					os.write(1);
					os.write(0);
					os.write(1);
					os.write(0);
					os.write(1);
					os.write(0);
					os.write(1);
					os.write(0);
					os.write(1);
					os.write(37);
					os.write(128);
					// Checksum
					os.write(1);
					os.write(58);
					// End sequence
					os.write((byte) 0xB0);
					os.write((byte) 0xB3);
					os.flush();
				}

			} else if ("M".equals(gpsType)) {
				// The strings are sent in this order: custom init, update rate, DGPS mode, SBAS.
				// Each is flushed separately.
				String mtkCustomInit = sp.getString("mtkCustomInit", null);
				if (mtkCustomInit != null) {
					os.write(mtkCustomInit.getBytes("UTF-8"));
					os.write("\r\n".getBytes("UTF-8"));
					os.flush();
				}
				String mtkUpdateRate = sp.getString("mtkUpdateRate", null);
				if (mtkUpdateRate != null) {
					os.write(mtkUpdateRate.getBytes("UTF-8"));
					os.write("\r\n".getBytes("UTF-8"));
					os.flush();
				}
				String mtkDGPSMode = sp.getString("mtkDGPSMode", null);
				if (mtkDGPSMode != null) {
					os.write(mtkDGPSMode.getBytes("UTF-8"));
					os.write("\r\n".getBytes("UTF-8"));
					os.flush();
				}
				String mtkSBAS = sp.getString("mtkSBAS", null);
				if (mtkSBAS != null) {
					os.write(mtkSBAS.getBytes("UTF-8"));
					os.write("\r\n".getBytes("UTF-8"));
					os.flush();
				}
			}
			return os;
		}
	}

    /**
     * Turning off and off both pause the worker, and on resumes it. A missing state extra counts
     * as STATE_OFF, and STATE_TURNING_ON is ignored.
     */
    static class BluetoothGuard extends BroadcastReceiver {
		private Worker worker;

		public BluetoothGuard(Worker worker) {
			this.worker = worker;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.STATE_OFF);
			switch (extra) {
			case BluetoothAdapter.STATE_TURNING_OFF:
				worker.setReceiving(false);
				break;
			case BluetoothAdapter.STATE_OFF:
				worker.setReceiving(false);
				break;
			case BluetoothAdapter.STATE_ON:
				worker.setReceiving(true);
				break;
			}
		}
	}

	/**
	 * Reads one byte at a time up to '\n' and keeps only characters 32 to 127, so "\r" and other
	 * control bytes are dropped. For example, "$GP..*hh\r\n" becomes "$GP..*hh". At end of stream
	 * it returns null, even if part of a line was read.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder result = new StringBuilder();
		int r;
		while ((r = in.read()) != -1) {
			char ch = (char)r;
			if (ch == '\n') {
				break;
			}
			else if((ch>=32)&&(ch<=127)) result.append(ch);
		}
		if (r == -1) {
			return null;
		}
		return result.toString();
		
	}

}

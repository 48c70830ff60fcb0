/*
 * Service that, when started, turns off connections while the device is locked and records what it
 * turned off under keys that BatOn reads to restore them. onStartCommand loads the saved flags
 * from the private "MyPref" preferences and launches DoBackgroundTask. That task turns Bluetooth
 * off through bttogg and then runs TurnOff. TurnOff disables account sync, mobile data and WiFi,
 * appends to a rolling text log, saves the "turn back on" flags, and can also kill non-system
 * background processes. The flags live in static fields mirrored to preferences, so LoadShared
 * must run before they are read and SaveShared after they change.
 */
package com.fensator.bat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BatOff extends Service {

	/**
	 * Keys in the "MyPref" file. BatOn uses the same strings, so renaming one here breaks the
	 * hand-off between the two services.
	 */
	private static final String BLUETOOTHTURN = "bluetoothturn";
	private static final String RUN_BATTERY = "runbattery";
	private static final String HAVETOTURNWIFI_ON = "havetoturnonwifi";
	private static final String HAVETOTURNDATA_ON = "havetoturnondata";
	/**
	 * Static, so they persist across service instances in the process. LoadShared overwrites them
	 * from preferences on each start.
	 */
	private static boolean wifiIsDisabled;
	private static boolean havetoSetNetworkOn;
	private static boolean rubat;
	Handler mHandler = new Handler();
	Intent inten;
	Method setMobileDataEnabledMethod = null;
	/**
	 * Guards the mutual fallback between the two reflection toggles. Each may call the other on
	 * InvocationTargetException, and clearing this flag first stops them calling each other back
	 * and forth.
	 */
	private boolean justonce = true;
	Object iConnectivityManager = null;
	private SharedPreferences prefs;
	private String prefName = "MyPref";

	private final IBinder binder = new MyBinder();
	/**
	 * Application context set in onCreate and onStartCommand. bttogg and TurnOff read it, so they
	 * need one of those to have run first.
	 */
	Context instance = null;

	public class MyBinder extends Binder {
		BatOff getService() {
			return BatOff.this;
		}
	}

	/**
	 * Turns Bluetooth off (tog false) or back on (tog true), unless the default-preferences box
	 * "checkBoxbtonoff" is ticked. Turning off only happens when the adapter is enabled or
	 * discovering, and it sets the BLUETOOTHTURN flag. Turning on only happens when that flag is
	 * true, and it clears the flag. So Bluetooth that was already off stays off after a later on
	 * call. Errors are printed, not thrown.
	 */
	public void bttogg(boolean tog) {
		boolean hasBluetooth = false;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(instance);
		try {
			boolean leaveBluetooth = settings.getBoolean("checkBoxbtonoff", false);
			// The flag is read from and written back to "MyPref".
			boolean hastoOnBT = prefs.getBoolean(BLUETOOTHTURN, false);
			if (!leaveBluetooth) {
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				if (mBluetoothAdapter != null) {
					hasBluetooth = true;
				}
				if (hasBluetooth) {
					if (tog) {
						if (hastoOnBT) {
							try {
								mBluetoothAdapter.enable();
								hastoOnBT = false;
							} catch (Exception e) {
								hastoOnBT = false;
							}
						}
					} else {
						try {
							if (mBluetoothAdapter.isEnabled()
									|| mBluetoothAdapter.isDiscovering()) {
								mBluetoothAdapter.disable();
								hastoOnBT = true;
							}
						} catch (Exception e) {
							// A failed disable leaves nothing to restore, so the flag is cleared.
							hastoOnBT = false;
						}
					}
					// Written whenever an adapter exists, even if nothing changed, so the stored
					// flag matches hastoOnBT after each call that gets this far.
					prefs.edit().putBoolean(BLUETOOTHTURN, hastoOnBT).commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports whether the package carries FLAG_SYSTEM. A name the package manager cannot find
	 * counts as a system package, so Kill leaves it alone.
	 */
	private static boolean isSystemPackage(Context con, String pkgName) {
		try {
			final PackageManager pm = con.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
			return ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return true;
		// return true if test fails
	}

	/**
	 * Stops a non-system package by calling killBackgroundProcesses and then restartPackage, three
	 * rounds in all, printing and ignoring any failure of either call.
	 */
	public static void Kill(Context con, ActivityManager activityManager,
			String pack) {
		if (!isSystemPackage(con, pack)) {

			for (int i = 0; i < 3; i++) {
				try {
					activityManager.killBackgroundProcesses(pack);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					activityManager.restartPackage(pack);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;

	}

	@Override
	public void onCreate() {
		instance = getApplicationContext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = getApplicationContext();
		try {
			LoadShared();
			new DoBackgroundTask().execute();
		} catch (Exception e) {

		}
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}

	/**
	 * Returns Date.toString of the current time for log entries, or an empty string if that fails.
	 */
	private String getDateTime() {
		String s = "";
		try {
			// get current date and time
			final long ms = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(ms);
			Date now = cal.getTime();
			s = now.toString();
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Writes the static flags to "MyPref". The cases fall through: 0 and 1 write all three flags,
	 * 2 writes the data and WiFi flags, and 3 writes only the WiFi flag. Any other value writes
	 * nothing but still commits.
	 */
	private void SaveShared(int opt) {
		prefs = (getSharedPreferences(prefName, MODE_PRIVATE));
		Editor editor = prefs.edit();
		switch (opt) {
		case 0:
			editor.putBoolean(RUN_BATTERY, rubat);
			editor.putBoolean(HAVETOTURNDATA_ON, havetoSetNetworkOn);
			editor.putBoolean(HAVETOTURNWIFI_ON, wifiIsDisabled);
		case 1:
			editor.putBoolean(RUN_BATTERY, rubat);
		case 2:
			editor.putBoolean(HAVETOTURNDATA_ON, havetoSetNetworkOn);
		case 3:
			editor.putBoolean(HAVETOTURNWIFI_ON, wifiIsDisabled);
			break;

		}

		editor.commit();
	}

	/**
	 * Reopens "MyPref" into prefs and refreshes the three static flags, each defaulting to false
	 * when absent. bttogg depends on prefs having been set here first.
	 */
	private void LoadShared() {

		prefs = (getSharedPreferences(prefName, MODE_PRIVATE));

		rubat = prefs.getBoolean(RUN_BATTERY, false);
		havetoSetNetworkOn = prefs.getBoolean(HAVETOTURNDATA_ON, false);
		wifiIsDisabled = prefs.getBoolean(HAVETOTURNWIFI_ON, false);
	}

	/**
	 * Runs the shutdown work off the main thread. It rereads RUN_BATTERY and, only when that is
	 * true, turns Bluetooth off before calling TurnOff. Exceptions from TurnOff are swallowed.
	 */
	public class DoBackgroundTask extends AsyncTask<URL, Integer, Long> {

		@Override
		protected Long doInBackground(URL... urls) {

			prefs = (getSharedPreferences(prefName, MODE_PRIVATE));
			rubat = prefs.getBoolean(RUN_BATTERY, false);
			if (rubat) {
				bttogg(false);
				try {
					TurnOff();
				} catch (Exception e) {

				}

			}

			return 0L;
		}
	}

	/**
	 * Changes networks only when the keyguard is in restricted input mode and RUN_BATTERY is set.
	 * In that case it turns off master sync, then data if mobile is connected or connecting, then
	 * WiFi if WiFi is connected or connecting, setting the matching restore flag and logging each
	 * change. The process-killing step and stopSelf run whether or not that branch did.
	 */
	private void TurnOff() {
		final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		KeyguardManager kg = (KeyguardManager) instance.getSystemService(Context.KEYGUARD_SERVICE);
		boolean screen = kg.inKeyguardRestrictedInputMode() ;
		// Reloads the flags so that a value changed since onStartCommand is seen here.
		LoadShared();
		if (screen&&rubat) {
			ContentResolver.setMasterSyncAutomatically(false);
			// A device without mobile data, such as a WiFi-only tablet, has no mobile network info.
			NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// UNKNOWN matches none of the states tested below, so a missing mobile network leaves
			// only the WiFi checks able to pass.
			NetworkInfo.State mobileState = mobile == null ? NetworkInfo.State.UNKNOWN : mobile.getState();
			if ((mobileState == NetworkInfo.State.CONNECTED)
					|| (mobileState == NetworkInfo.State.CONNECTING)
					|| (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
							.getState() == NetworkInfo.State.CONNECTING)
					|| (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
							.getState() == NetworkInfo.State.CONNECTED)) {

				if ((mobileState == NetworkInfo.State.CONNECTED)
						|| (mobileState == NetworkInfo.State.CONNECTING)) {
					// SDK_INT above 9 uses the ConnectivityManager route and lower levels use the
					// telephony route. Either way the restore flag is set, even if the reflective
					// call failed silently.
					if (Build.VERSION.SDK_INT > 9) {
						setMobileDataEnabledGingerplus(this, false);
						havetoSetNetworkOn = true;
					} else {
						switchMobileDataEnabledGingerLess(this, false);
						havetoSetNetworkOn = true;
					}

					try {
						prefs = (getSharedPreferences(prefName, MODE_PRIVATE));
						String s = prefs.getString("LOG", "");
						s += "|| " + getDateTime()
								+ ": Turned OFF Data connection\n\n";
						Editor editor = prefs.edit();
						// Keeps the log bounded. At 2,050 characters the first 1,000 are dropped,
						// leaving 1,050, and the text is then cut to start at the next "||" entry
						// marker. If no marker remains, indexOf gives -1, substring throws, and
						// the catch drops this entry.
						if (s.length() > 2000) {
							s = s.substring(1000);
							s = s.substring(s.indexOf("||"));
						}
						editor.putString("LOG", s);
						editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if ((conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.getState() == NetworkInfo.State.CONNECTED)
						|| (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
								.getState() == NetworkInfo.State.CONNECTING)) {
					final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(false);
					wifiIsDisabled = true;

					try {
						prefs = (getSharedPreferences(prefName, MODE_PRIVATE));
						String s = prefs.getString("LOG", "");
						s += "|| " + getDateTime() + ": Turned OFF WiFi\n\n";
						Editor editor = prefs.edit();
						if (s.length() > 2000) {
							s = s.substring(1000);
							s = s.substring(s.indexOf("||"));
						}
						editor.putString("LOG", s);
						editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Saves all three flags together. This is reached only when at least one
				// connection was found up or coming up.
				SaveShared(0);
			}

		}
		try {
			SharedPreferences pref = instance.getSharedPreferences("MyPref",
					MODE_PRIVATE);

			// When "full_package" is set, each running process name is passed to Kill as a package
			// name. Names that are not packages fail the lookup in isSystemPackage and are
			// skipped.
			if (pref.getBoolean("full_package", false)) {
				ActivityManager am = (ActivityManager) instance
						.getSystemService(instance.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> procInfo = am
						.getRunningAppProcesses();

				for (int i = 0; i < procInfo.size(); ++i) {
					ActivityManager.RunningAppProcessInfo process = procInfo
							.get(i);
					Kill(instance, am, process.processName);
				}
			}
		} catch (Exception e) {

		}
		stopSelf();
	}

	/**
	 * Uses reflection to reach the hidden setMobileDataEnabled(boolean) on the object in
	 * ConnectivityManager's private mService field. Lookup failures are ignored silently. An
	 * InvocationTargetException, raised when the target method itself throws, leads to one attempt
	 * through the telephony route.
	 */
	private void setMobileDataEnabledGingerplus(Context context, boolean enabled) {

		try {
			ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			Class conmanClass = Class.forName(conman.getClass().getName());
			Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			iConnectivityManager = iConnectivityManagerField.get(conman);
			Class iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (ClassNotFoundException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchMethodException e) {

		} catch (InvocationTargetException e) {
			if (justonce) {
				justonce = false;
				switchMobileDataEnabledGingerLess(context, enabled);
			}
		}
	}

	/**
	 * Uses reflection to get the ITelephony object from TelephonyManager.getITelephony, then calls
	 * its disableDataConnectivity or enableDataConnectivity according to flag. Reflection failures
	 * are ignored. An InvocationTargetException falls back once to the ConnectivityManager route.
	 */
	private void switchMobileDataEnabledGingerLess(Context cont, boolean flag) {

		Class telephonyManagerClass = null;
		Object ITelephonyStub;
		Class ITelephonyClass;

		TelephonyManager telephonyManager = (TelephonyManager) cont
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			telephonyManagerClass = Class.forName(telephonyManager.getClass()
					.getName());
		} catch (ClassNotFoundException e) {
		}
		try {
			Method getITelephonyMethod = telephonyManagerClass
					.getDeclaredMethod("getITelephony");
			getITelephonyMethod.setAccessible(true);
			ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);
			ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());
			Method dataConnSwitchmethod;
			if (!flag) {
				dataConnSwitchmethod = ITelephonyClass
						.getDeclaredMethod("disableDataConnectivity");
			} else {
				dataConnSwitchmethod = ITelephonyClass
						.getDeclaredMethod("enableDataConnectivity");
			}
			dataConnSwitchmethod.setAccessible(true);
			dataConnSwitchmethod.invoke(ITelephonyStub);
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {

		} catch (SecurityException e) {

		} catch (IllegalAccessException e) {

		} catch (InvocationTargetException e) {
			if (justonce) {
				justonce = false;
				setMobileDataEnabledGingerplus(cont, flag);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected void onPostExecute(Long result) {

		stopSelf();
	}
}

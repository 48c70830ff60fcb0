/*
 * Service that restores what BatOff turned off. onStartCommand loads the shared flags from
 * "MyPref" and starts DoBackgroundTask, which runs TurnOn and then bttogg(true). TurnOn turns
 * account sync back on. If mobile data or WiFi is reported disconnected, it then re-enables mobile
 * data or WiFi depending on the saved flags, logs the change and saves the flags. The keys and
 * static flag fields match those in BatOff, so both services read and write the same state.
 */
package com.fensator.bat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BatOn extends Service {

	/**
	 * Same keys as BatOff. They must stay identical, or the flags BatOff saves will not be found
	 * here.
	 */
	private static final String BLUETOOTHTURN = "bluetoothturn";
	private static final String RUN_BATTERY = "runbattery";
	private static final String HAVETOTURNWIFI_ON = "havetoturnonwifi";
	private static final String HAVETOTURNDATA_ON = "havetoturnondata";
	/**
	 * Static, so they are shared across instances in the process. LoadShared refreshes them from
	 * preferences on each start.
	 */
	private static boolean wifiIsDisabled;
	private static boolean havetoSetNetworkOn;
	private static boolean rubat;
	Handler mHandler = new Handler();
	Intent inten;
	/**
	 * Application context set in onStartCommand. bttogg and TurnOn use it, so they only work after
	 * a start.
	 */
	Context cont;
	Method setMobileDataEnabledMethod = null;
	/**
	 * Stops the two reflection toggles from falling back to each other more than once for this
	 * instance.
	 */
	private boolean justonce = true;
	Object iConnectivityManager = null;
	private SharedPreferences prefs;
	private String prefName = "MyPref";
	private final IBinder binder = new MyBinder();

	public class MyBinder extends Binder {
		BatOn getService() {
			return BatOn.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		cont = getApplicationContext();
		try {
			LoadShared();

			new DoBackgroundTask().execute();
		} catch (Exception e) {

		}
		return START_STICKY;
	}

	/**
	 * With tog true, re-enables Bluetooth only when the BLUETOOTHTURN flag shows BatOff disabled
	 * it, then clears that flag. Nothing happens when "checkBoxbtonoff" is ticked or when the
	 * device has no adapter.
	 */
	public void bttogg(boolean tog) {
		boolean hasBluetooth = false;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(cont);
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
							hastoOnBT = false;
						}
					}
					// Writes the flag back whenever an adapter exists, so a consumed flag is not
					// reused on the next start.
					prefs.edit().putBoolean(BLUETOOTHTURN, hastoOnBT).commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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
	 * Same fall-through as in BatOff: 0 and 1 write all three flags, 2 writes data and WiFi, 3
	 * writes WiFi only, and any other value just commits.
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
	 * Must run before bttogg, which reads prefs without assigning it.
	 */
	private void LoadShared() {

		prefs = (getSharedPreferences(prefName, MODE_PRIVATE));

		rubat = prefs.getBoolean(RUN_BATTERY, false);
		havetoSetNetworkOn = prefs.getBoolean(HAVETOTURNDATA_ON, false);
		wifiIsDisabled = prefs.getBoolean(HAVETOTURNWIFI_ON, false);
	}

	public class DoBackgroundTask extends AsyncTask<URL, Integer, Long> {

		@Override
		protected Long doInBackground(URL... urls) {
			// TurnOn runs first, so Bluetooth is restored after the sync and network steps.
			TurnOn();
			bttogg(true);
			return 0L;
		}

	}

	/**
	 * Turns master sync on every time it runs. It restores a connection only when mobile or WiFi
	 * reports DISCONNECTED, then saves the flags. stopSelf is called at the end either way.
	 */
	private void TurnOn() {
		final ConnectivityManager conMgr = (ConnectivityManager) cont
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		ContentResolver.setMasterSyncAutomatically(true);
		// A device without mobile data, such as a WiFi-only tablet, has no mobile network info.
		NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// mobile is null on devices without mobile data, so on those devices only the WiFi state
		// can make this true.
		if ((((mobile != null) && mobile.getState() == NetworkInfo.State.DISCONNECTED)
				|| (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.getState() == NetworkInfo.State.DISCONNECTED))) {

			// Data is restored only when WiFi was not also turned off. With both flags set, this
			// run restores WiFi only, and havetoSetNetworkOn stays true when saved below.
			if (!wifiIsDisabled && havetoSetNetworkOn) {

				// Clears the flag after the call regardless of whether the reflective call took
				// effect.
				if (Build.VERSION.SDK_INT > 9) {
					setMobileDataEnabledGingerplus(this, true);
					havetoSetNetworkOn = false;
				} else {
					switchMobileDataEnabledGingerLess(this, true);
					havetoSetNetworkOn = false;
				}
				try {
					prefs = (getSharedPreferences(prefName, MODE_PRIVATE));
					String s = prefs.getString("LOG", "");
					s += "|| " + getDateTime()
							+ ": Turned ON Data connection\n\n";
					Editor editor = prefs.edit();
					// Trims the log the same way as BatOff. At 2,050 characters, 1,000 are dropped
					// and the rest is cut to the next "||". If no "||" remains, the resulting
					// exception is caught and this entry is lost.
					if (s.length() > 2000) {
						s = s.substring(1000);
						s = s.substring(s.indexOf("||"));
					}
					editor.putString("LOG", s);
					editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (wifiIsDisabled) {
				final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiManager.setWifiEnabled(true);
				wifiIsDisabled = false;
				try {
					prefs = (getSharedPreferences(prefName, MODE_PRIVATE));
					String s = prefs.getString("LOG", "");
					s += "|| " + getDateTime() + ": Turned ON WiFi\n\n";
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

			// Persists the cleared flags so that the next BatOff run starts from the current
			// state.
			SaveShared(0);
		}
		stopSelf();
	}

	/**
	 * Reflective call to the hidden setMobileDataEnabled on ConnectivityManager's mService object.
	 * Lookup errors are ignored, and an InvocationTargetException tries the telephony route once.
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
	 * Reflective enableDataConnectivity or disableDataConnectivity call on the ITelephony object.
	 * Errors are ignored, except that an InvocationTargetException tries the ConnectivityManager
	 * route once.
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

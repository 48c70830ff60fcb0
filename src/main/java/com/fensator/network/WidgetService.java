/*
 * Restarts the device's network link in the background whenever the service is started. It turns
 * airplane mode on, waits 400 ms, turns it off, then turns mobile data off and back on with a 2 s
 * pause. onStartCommand keeps the start intent and launches a DoBackgroundTask, which runs
 * restartNetwork off the main thread. The static instance is the Context that the airplane mode
 * helpers use, and it is set both on create and on each start. Mobile data is switched through
 * reflection on platform internals, using one of two routes chosen by SDK version, and each
 * failure is caught and ignored.
 */
package com.fensator.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

public class WidgetService extends Service {
	/**
	 * Static so that the static helper hasAirplaneModeSetting and the settings writes can reach a
	 * Context. It stays set after onDestroy, because onDestroy does not clear it.
	 */
	static Context instance = null;
	Object iConnectivityManager = null;

	/**
	 * Reports true once onCreate or onStartCommand has run in this process.
	 */
	public static boolean isInstanceCreated() {
		return instance != null;
	}

	/**
	 * Gives bound clients direct access to this service object.
	 */
	public class MyBinder extends Binder {
		WidgetService getService() {
			return WidgetService.this;
		}
	}

	private final IBinder binder = new MyBinder();

	Intent inten = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		instance = this;
	}

	/**
	 * Each start launches a new task, which stops the service only for its own start;
	 * START_STICKY asks the system to recreate the service if it is killed, and the intent may
	 * then be null.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		inten = intent;
		try {
			DoBackgroundTask task = new DoBackgroundTask();
			// Each task carries the start id it was launched for, so its stopSelf(startId) matches
			// that start only.
			task.startId = startId;
			task.execute();
		} catch (Exception e) {

		}
		return START_STICKY;
	}

	/**
	 * If the airplane mode setting is absent, both toggleAero calls fall back to toggleData, so
	 * mobile data may be cycled three times in one run.
	 */
	private void restartNetwork() {
		toggleAero(1);
		try {
			// Sleeps on the AsyncTask worker thread, so the main thread is not blocked.
			Thread.sleep(400);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		toggleAero(0);
		toggleData();

	}

	public class DoBackgroundTask extends AsyncTask<URL, Integer, Long> {
		int startId;

		@Override
		protected Long doInBackground(URL... urls) {
			restartNetwork();
			return 0L;
		}

		@Override
		protected void onPostExecute(Long result) {

			// Called back on the main thread once the cycle finishes; a later start keeps the
			// service running for its own cycle.
			stopSelf(startId);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * tog is written as the setting value, so 1 turns airplane mode on and 0 turns it off; the
	 * matching broadcast tells listeners the mode changed.
	 */
	private void toggleAero(int tog) {
		try {
			if (hasAirplaneModeSetting(instance)) {
				Settings.System.putInt(instance.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, tog);

				Intent intent = new Intent(
						Intent.ACTION_AIRPLANE_MODE_CHANGED);
				// The broadcast carries the new mode as the boolean "state" receivers read.
				intent.putExtra("state", tog == 1);
				instance.sendBroadcast(intent);
			} else {
				toggleData();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Cycles mobile data only while it is connected or connecting: disable, wait 2 s,
	 * re-enable. A null network info or any other error ends up in the empty catch and does
	 * nothing.
	 */
	private void toggleData() {
		try {
			ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
					|| conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTING) {

				// SDK_INT above 9 uses the ConnectivityManager route; 9 and below use the
				// telephony route.
				if (android.os.Build.VERSION.SDK_INT > 9) {

					setMobileDataEnabledGingerplus(this, false);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
					setMobileDataEnabledGingerplus(this, true);
				} else {
					switchMobileDataEnabledGingerLess(this, false);

					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
					switchMobileDataEnabledGingerLess(this, true);

				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * getInt without a default throws SettingNotFoundException when the key is absent, so true
	 * only means the key exists, whatever its value.
	 */
	public static boolean hasAirplaneModeSetting(Context context) {
		try {
			Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON);
			return true;
		} catch (Settings.SettingNotFoundException e) {
			return false;
		}
	}

	private void setMobileDataEnabledGingerplus(Context context, boolean enabled) {
		try {
			ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Reads the private mService field of ConnectivityManager to get its internal service
			// object, and also keeps it in the iConnectivityManager field.
			Field iConnectivityManagerField = Class.forName(
					conman.getClass().getName())
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			iConnectivityManager = iConnectivityManagerField.get(conman);
			Class<?> iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			// getDeclaredMethod searches only the runtime class itself for
			// setMobileDataEnabled(boolean), not its superclasses.
			Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled",
							Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (SecurityException | IllegalArgumentException | ClassNotFoundException | NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
		}
	}

	private void switchMobileDataEnabledGingerLess(Context cont, boolean flag) {
		TelephonyManager telephonyManager = ((TelephonyManager) cont
				.getSystemService(Context.TELEPHONY_SERVICE));
		Class telephonyManagerClass = null;
		try {
			telephonyManagerClass = Class.forName(telephonyManager.getClass()
					.getName());
		} catch (ClassNotFoundException e) {
		}
		try {
			// getITelephony returns the internal telephony service stub, and the data switch
			// methods are looked up on that stub's class.
			Method getITelephonyMethod = telephonyManagerClass
					.getDeclaredMethod("getITelephony");
			getITelephonyMethod.setAccessible(true);
			Object ITelephonyStub = getITelephonyMethod
					.invoke(telephonyManager);
			Class<?> ITelephonyClass = Class.forName(ITelephonyStub.getClass()
					.getName());
			Method dataConnSwitchmethod;
			// flag false selects disableDataConnectivity and true selects enableDataConnectivity;
			// neither takes arguments.
			if (!flag) {
				dataConnSwitchmethod = ITelephonyClass
						.getDeclaredMethod("disableDataConnectivity");
			} else {
				dataConnSwitchmethod = ITelephonyClass
						.getDeclaredMethod("enableDataConnectivity");
			}
			dataConnSwitchmethod.setAccessible(true);
			dataConnSwitchmethod.invoke(ITelephonyStub);
		} catch (SecurityException | IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
		}
	}
}

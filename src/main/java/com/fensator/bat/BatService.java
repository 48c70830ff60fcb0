/*
 * The periodic battery-saver run while the screen is off ("BAT SAVE RUN"): Alarm00 starts it and
 * UpdateService stops it on every screen change. While the saver runs it starts BatOn, so that
 * what BatOff switched off comes back for a short window in which apps can sync, and after the
 * "listprefwait" time it starts BatOff again. It then arms Alarm00 for the next run with the same
 * day or night interval as UpdateService, and stops itself.
 */
package com.fensator.bat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class BatService extends Service {

	private String prefName = "MyPref";
	private static final String RUN_BATTERY = "runbattery";
	private Context cont;
	Handler mHandler = new Handler();

	/**
	 * Closes the window: BatOff switches off again if the device is still locked.
	 */
	final Runnable run_off = new Runnable() {
		@Override
		public void run() {
			try {
				cont.startService(new Intent(cont, BatOff.class));
			} catch (Exception e) {
			}
			stopSelf();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		cont = getApplicationContext();
		SharedPreferences prefs = cont.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		if (!prefs.getBoolean(RUN_BATTERY, false)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cont);

		// Opens the window.
		try {
			cont.startService(new Intent(cont, BatOn.class));
		} catch (Exception e) {
		}

		// A start while a window is open keeps one window, closed a full wait after this start.
		mHandler.removeCallbacks(run_off);
		long waitinterval = 30000;
		try {
			waitinterval = Long.parseLong(settings.getString("listprefwait", "30000"));
		} catch (Exception e) {
		}
		mHandler.postDelayed(run_off, waitinterval);

		// Next run, as UpdateService sets it at screen off: units of 5 minutes, the night interval
		// for hours 0-6 and from 23 on at the time the alarm will ring.
		try {
			double batsaveintervalnight = Double.parseDouble(settings.getString("listprefbatsaveintnight", "24"));
			double batsaveintervalday = Double.parseDouble(settings.getString("listprefbatsaveintday", "3"));
			Calendar calendar = Calendar.getInstance();
			double actualinterval = isNight(calendar.get(Calendar.HOUR_OF_DAY)) ? batsaveintervalnight : batsaveintervalday;
			double hourspassed = 0.0833333333333333 * actualinterval;
			actualinterval = isNight(calendar.get(Calendar.HOUR_OF_DAY) + hourspassed) ? batsaveintervalnight : batsaveintervalday;

			PendingIntent batIntent = PendingIntent.getBroadcast(cont, 0, new Intent(cont, Alarm00.class), 0);
			AlarmManager batalarm = (AlarmManager) getSystemService(ALARM_SERVICE);
			batalarm.cancel(batIntent);
			batalarm.set(AlarmManager.RTC_WAKEUP, (long) (System.currentTimeMillis() + 5*60*1000*actualinterval), batIntent);
		} catch (Exception e) {
		}
		return START_NOT_STICKY;
	}

	private boolean isNight(double hour) {
		return (hour >= 0 && hour <= 6) || hour >= 23;
	}

	@Override
	public void onDestroy() {
		// Stopped at a screen change: the screen is on, or UpdateService has just set OffAlarm,
		// so the pending BatOff is dropped.
		mHandler.removeCallbacks(run_off);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service. Binding is not supported.
		return null;
	}
}

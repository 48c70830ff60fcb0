/*
 * Schedules, cancels and reports cleaning runs. startClean first calls stopClean, then reads the
 * chosen frequency and sets a one-shot wake-up alarm that broadcasts to AlarmClean. stopClean
 * cancels that alarm and stops ServiceClean. MakeNotificationClean posts the summary that opens
 * CleanerPlus. Most failures are silently ignored.
 */
package com.fensator.clean;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.fensator.opt.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ServiceUtilities {
	
	
	/**
	 * A fixed id means each new summary replaces the previous one instead of stacking.
	 */
	public static int NOTIFICATION_ID_CLEAN = 35; 
	

	public static void startClean(Context cont) {
		stopClean(cont);
		try {
			Intent activate = new Intent(cont, AlarmClean.class);
			// stopClean builds an equal PendingIntent with the same request code, so its cancel
			// matches this alarm.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(cont, 0, activate, 0);
			AlarmManager alarms = (AlarmManager) cont.getSystemService(Context.ALARM_SERVICE);

			Long timePeriod;
			SharedPreferences pre = cont.getSharedPreferences(
					"gamebooster_pref", Context.MODE_PRIVATE);
			int pos = MenuListFragment.LoadSharedOpts(MenuListFragment.LOADTYPE_CLEANFREQ, cont, pre);

			String[] valArr = cont.getResources().getStringArray(
					R.array.cleanfreq_values_pro);
			int val = Integer.parseInt(valArr[pos]);
			// The multiplication is done in long because INTERVAL_DAY is long. A value of 2 gives
			// two days, a negative value gives 15 minutes below, and a value of 120000 is taken as
			// milliseconds, which is two minutes.
			timePeriod = val * AlarmManager.INTERVAL_DAY;

			// negative: 15 minutes, above 50: milliseconds, otherwise days
			if (val < 0) {
				timePeriod = (long) 15 * 60 * 1000;
			} else if (val > 50) {
				timePeriod = val * 1L;
			}

			try {

				alarms.cancel(alarmIntent);
			} catch (Exception e) {

			}
			try {

				// set fires once; ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep,
				// and wakes the device when the alarm goes off.
				alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						(SystemClock.elapsedRealtime() + timePeriod),
						alarmIntent);
			} catch (Exception e) {

			}
		} catch (Exception e) {
		}

	}

	public static void stopClean(Context cont) {

		Intent activate = new Intent(cont, AlarmClean.class);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(cont, 0,
				activate, 0);


		AlarmManager alarms = (AlarmManager) cont
				.getSystemService(Context.ALARM_SERVICE);

		Intent service = new Intent(cont, ServiceClean.class);
		// Cancels the alarm and stops the service three times; a failure on any attempt is
		// ignored.
		for (int i = 0; i < 3; i++) {
			try {
				try {

					alarms.cancel(alarmIntent);
				} catch (Exception e) {

				}
				cont.stopService(service);
			} catch (Exception e) {
			}
		}

	}

	public static void MakeNotificationClean(Context cont, String summ) {
		try {

			NotificationManager myNotificationManager = (NotificationManager) cont
					.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence NotificationTicket = cont.getResources().getString(
					R.string.app_name);
			CharSequence NotificationTitle = cont.getResources().getString(
					R.string.app_name);
			Notification notification = new Notification(
					R.drawable.ic_launcher, NotificationTicket,
					0);
			Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
			notificationIntent.setClass(cont.getApplicationContext(), CleanerPlus.class);
			// SINGLE_TOP reuses CleanerPlus if it is already on top instead of stacking another
			// copy.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(
					cont.getApplicationContext(), 0, notificationIntent, 0);
			notification.setLatestEventInfo(cont.getApplicationContext(),
					NotificationTitle, summ, contentIntent);
			myNotificationManager.notify(NOTIFICATION_ID_CLEAN,
					notification);

		} catch (Exception e) {

		}

	}
	
	
	
}

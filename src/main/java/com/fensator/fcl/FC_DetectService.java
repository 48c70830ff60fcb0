/*
 * Started by FCLMain.startBlockService right after DummyService. Above API 17 it goes to the
 * foreground under DummyService's notification id, so DummyService's stopForeground(true) hides
 * the notification while this service stays in the foreground. Its own thread checks the app in
 * front every CHECK_INTERVAL ms and covers a blocked one with FCrash, until the service stops.
 */
package com.fensator.fcl;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.fensator.opt.R;

import java.util.ArrayList;
import java.util.List;

public class FC_DetectService extends Service {
	// DummyService's id: both notifications share it
	private static final int NOTIFICATION_ID = 59;
	private static final int CHECK_INTERVAL = 300;

	private static List<String> selpackNameList = new ArrayList<String>();
	/**
	 * Set by FCrash's unlock gesture. The package stays unlocked until another app, other than
	 * this one (FCrash itself), comes to the front.
	 */
	private static String unlockedPackage = null;
	private DetectThread mThread;

	public static void setUnlocked(String packageName) {
		unlockedPackage = packageName;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT > 17) {
			try{
				startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(getResources().getString(R.string.fc_notification_title))
						.build());
			}catch(Exception e){}
		}
		if (mThread == null) {
			// The thread loads the list itself. Touching FCLMain here also loads that class on the
			// main thread: its static Handler cannot be made on the detect thread.
			FCLMain.needUpdate = false;
			mThread = new DetectThread();
			mThread.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mThread != null) {
			mThread.running = false;
			mThread.interrupt();
			mThread = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Rebuilds the blocked-package list from the "@@"-joined preference, as UpdateService does.
	 */
	private void fillList() {
		selpackNameList.clear();
		SharedPreferences pref = getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
		String ftList = pref.getString(FCLMain.BLOCK_LIST, null);
		if (ftList != null) {
			for (String arr_ss : ftList.split("@@"))
				selpackNameList.add(arr_ss);
		}
	}

	private class DetectThread extends Thread {
		volatile boolean running = true;

		@Override
		public void run() {
			fillList();
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			while (running) {
				try {
					if (FCLMain.needUpdate) {
						FCLMain.needUpdate = false;
						fillList();
					}
					String front = am.getRunningTasks(1).get(0).topActivity.getPackageName();
					if (!front.equals(unlockedPackage) && !front.equals(getPackageName()))
						unlockedPackage = null;
					if (selpackNameList.contains(front) && !front.equals(unlockedPackage)) {
						Intent dialogIntent = new Intent("com.fensator.fcl.fake.show", null, getApplicationContext(), FCrash.class);
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Bundle ext = new Bundle();
						ext.putString("blockedPackageName", front);
						dialogIntent.putExtras(ext);
						startActivity(dialogIntent);
					}
				} catch (Exception e) {}
				try {
					sleep(CHECK_INTERVAL);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}

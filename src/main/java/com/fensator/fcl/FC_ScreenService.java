/*
 * Keeps a ScreenDetect registered for screen-on and screen-off while it runs, so the screen state
 * reaches UpdateService. The receiver is unregistered when the service is stopped.
 */
package com.fensator.fcl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class FC_ScreenService extends Service {

	private BroadcastReceiver mReceiver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Screen broadcasts reach only receivers registered at run time, not the manifest.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenDetect();
		registerReceiver(mReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try{
			unregisterReceiver(mReceiver);
		}catch(Exception e){}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}

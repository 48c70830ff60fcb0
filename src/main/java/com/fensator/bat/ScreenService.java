/*
 * Runs while the saver is on and listens for the screen going off and on, which only a receiver
 * registered at run time can hear. Each change starts UpdateService with the boolean extra
 * "screen_state", true for off. On releases after Jelly Bean MR1 it goes to the foreground under
 * DummyService's notification id, so that DummyService, started beside it, takes the notification
 * away again when it stops.
 */
package com.fensator.bat;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.fensator.opt.R;

public class ScreenService extends Service {

	// the id DummyService posts and removes
	private static final int NOTIFICATION_ID = 59;

	private BroadcastReceiver mReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean screenOff;
				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
					screenOff = true;
				else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
					screenOff = false;
				else
					return;

				Intent i = new Intent(context, UpdateService.class);
				i.putExtra("screen_state", screenOff);
				context.startService(i);
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				startForeground(NOTIFICATION_ID, createNotification());
			} catch (Exception e) {
			}
		}
		// Restarted by the system after it is killed, so the saver keeps hearing the screen.
		return START_STICKY;
	}

	private Notification createNotification() {
		Notification note = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.bat_logo)
				.setContentTitle(getString(R.string.bt_saver_running))
				.setContentText(getString(R.string.bt_saver_running_text))
				.build();
		note.flags |= Notification.FLAG_ONGOING_EVENT;
		return note;
	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
		try {
			stopForeground(true);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service. Binding is not supported.
		return null;
	}
}

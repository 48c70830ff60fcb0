/*
 * Puts the service in the foreground with an ongoing, minimum-priority notification each time it
 * is started, then stops it about half a second later from a background thread. onStartCommand
 * builds the notification through createDefaultNotification, which sets its tap action to the
 * app's system details screen from ApplicationInfoIntent. It then starts a MonitorLogThread. The
 * static mThread reference is shared by all instances, and destroyThread interrupts it from
 * outside.
 */
package com.fensator.fcl;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.fensator.opt.R;

// Goes to the foreground with an ongoing notification when started,
// then stops itself again after a short delay.
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DummyService extends Service{
	/**
	 * Identifier passed to startForeground, so the notification can be tied to this service.
	 */
	private static final int NOTIFICATION_ID = 59;
	/**
	 * Handed to any client binding through onBind; getService gives that client this instance.
	 */
	private final IBinder binder = new MyBinder();
	private static Thread mThread;

	public class MyBinder extends Binder {
		DummyService getService() {
			return DummyService.this;
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	@Override
	public void onCreate() {
	}
	@Override
	public void onDestroy() {
		try{
			// Passing true also removes the foreground notification as the service is destroyed.
			stopForeground(true);
		}catch(Exception ex){
			}
		super.onDestroy();
	}
	@Override
	public void onStart(Intent intent, int startId) {
	}
	public Notification createDefaultNotification() {
		Notification note=null;
		try{
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentText("FC Locker")
			.setContentTitle("FC Locker running");
			
			Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_launcher);
			
			mBuilder.setLargeIcon(largeIcon);
			
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			// Tells the user how to hide the notification, and tapping it opens the settings page
			// that intent 69 points to.
			bigTextStyle.bigText("Disable this notification?\nPress here, and uncheck \"Show notifications\" in FC Locker App info page");
			mBuilder.setStyle(bigTextStyle);
			
			Intent i = ApplicationInfoIntent("com.fensator.opt");
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0x0);

			mBuilder.setContentIntent(pi);
			
			// Minimum priority is only requested on API 17 and above, since the check is strictly
			// greater than JELLY_BEAN (16).
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
				mBuilder = mBuilder.setPriority(Notification.PRIORITY_MIN);
			}
		
			note = mBuilder.build();
		}catch(Exception ex){
		}
		// Marks the notification as ongoing, so it describes a running task rather than a one-off
		// event.
		note.flags |= Notification.FLAG_ONGOING_EVENT;
		return note;
	}
	public static Intent ApplicationInfoIntent(String packageName) {
		Intent intent;
		try {
			intent = new Intent();

			final int apiLevel = Build.VERSION.SDK_INT;
			// From API 9 the standard details action takes a "package:" URI. Below it, the
			// Settings InstalledAppDetails activity is named directly and the package travels in
			// an extra whose key is "pkg" on API 8 and the longer key on older levels.
			if ( apiLevel >= 9 ) { // 2.3 and above
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", packageName, null);
				intent.setData(uri);
			} else { // below 2.3
				String extraKey = "com.android.settings.ApplicationPkgName";

				if ( apiLevel == 8 ) { // 2.2
					extraKey = "pkg";
				}
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
				intent.putExtra(extraKey, packageName);
			}
		} catch (Exception e) {
			// Any failure yields an empty Intent rather than a partly filled one.
			intent = new Intent();
		}
		return intent;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			startForeground(NOTIFICATION_ID, createDefaultNotification());
		}catch(Exception ex){
		}
		handleCommand();
		// Asks the system to restart the service if its process is killed, which repeats the
		// foreground-then-stop cycle.
		return START_STICKY;
	}
	private void handleCommand() {
		this.startMonitorThread();
	}
	private void startMonitorThread() {
		// An earlier thread that is still sleeping is interrupted, so it wakes early and still
		// calls stopSelf.
		if(mThread!=null)
			mThread.interrupt();

		mThread = new MonitorLogThread();
		mThread.start();
	}
	public static void destroyThread() {
		if(mThread!=null)
			mThread.interrupt();
	}

	private class MonitorLogThread extends Thread{
		public MonitorLogThread() {
		}

		@Override
		public void run(){
				try {
					// Keeps the service in the foreground for about 500 ms, and an interrupt only
					// shortens this wait.
					sleep(500);
				} catch (Exception e) {
				}
				
				// short delay, then stop the service
				DummyService.this.stopSelf();

				return;
		}
	}
}

/*
 * Finds user-installed launchable apps that have been idle longest and posts a notification naming
 * up to three of them. Each start runs a background task: startIdle cancels any pending alarm and
 * schedules a new one 5 days ahead, then the app list is rebuilt, sorted by idle days in
 * descending order and summarised. The alarm reaches AlarmIdleApps, which starts this service
 * again, so the check repeats every 5 days. The static list and instance are shared between the
 * worker thread and the static helpers.
 */
package com.fensator.uninstaller;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.fensator.opt.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ServiceIdleApps extends Service {
	static Context instance = null;
	/**
	 * Static, so the list persists across service instances; FillInstallationData clears it before
	 * each rebuild.
	 */
	private static List<InstalledAppInfo> mInstalledAppInfo =
		    new ArrayList<InstalledAppInfo>();
	PackageManager pManager;
	Object iConnectivityManager = null;

	public static boolean isInstanceCreated() {
		return instance != null;
	}

	public class MyBinder extends Binder {
		ServiceIdleApps getService() {
			return ServiceIdleApps.this;
		}
	}

	private final IBinder binder = new MyBinder();

	Intent intent = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		instance = this;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		this.intent = intent;
		// The PackageManager is cached here because FillInstallationData and
		// getLastAppLaunchTimeForPackage read pManager on the worker thread.
		pManager = getPackageManager();
		try {
			new DoBackgroundTask().execute();
		} catch (Exception e) {

		}
		return START_STICKY;
	}

	private void notifyIdleApps() {
		// a list left partial by a failure names no apps
		if (!FillInstallationData())
			return;
		String summ= getSummary();
		if (summ != null )
		{
		   MakeNotificationIdle(instance,summ);   //show summary
		}
	}

	/**
	 * Returns null for an empty list; otherwise the first three names, each followed by ", ". For
	 * example, [A, B] gives "A, B, ", and five apps give only the first three.
	 */
	String getSummary() 
	{
		String ret=null;
		if (!mInstalledAppInfo.isEmpty()) 
		{ 
			ret="";
			for( int i=0;i<3;i++)                                             // show only 3 
			{
			  if (i<mInstalledAppInfo.size())
			  {
			   ret+=mInstalledAppInfo.get(i).appName;
			   ret += ", ";
			  }
			}
			return ret;
		}
		return ret;
	}

	public class DoBackgroundTask extends AsyncTask<URL, Integer, Long> {

		@Override
		protected Long doInBackground(URL... urls) {
			// The next alarm is scheduled before the scan, so the scan's result does not affect
			// the schedule.
			startIdle(instance);
			notifyIdleApps();
			return 0L;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Calls stopSelf with no start id, which stops the service even if a later start is
			// still running.
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private boolean isSystemPackage(ApplicationInfo pkgInfo) {
		return ((pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? true
				: false;
	}

	/**
	 * The date returned is the last-modified time of the package's public source file; it is null
	 * if the package is no longer installed.
	 */
	public Date getLastAppLaunchTimeForPackage( String packageName ){
	    try{
	    	ApplicationInfo appInfo = pManager.getApplicationInfo( packageName, 0 );
	        final File sAppFileSrc = new File( appInfo.publicSourceDir );
	        return new Date( sAppFileSrc.lastModified() );
	    }catch( PackageManager.NameNotFoundException nameNotFoundException ){
	    }
	    return null;
	}

	/**
	 * Keeps only non-system packages that have a launcher intent, excluding "android" and
	 * "com.fensator.opt". Any exception returns false and leaves the list partly filled and
	 * unsorted.
	 */
	public boolean FillInstallationData() {
		Intent it=null;
		List<ApplicationInfo> packages = null;
		if (!mInstalledAppInfo.isEmpty()) {
			mInstalledAppInfo.clear();
		}
		try {
				packages = pManager.getInstalledApplications(0);
				for (int i = 0; i < packages.size(); i++) {

					ApplicationInfo pack = packages.get(i);

					if (!isSystemPackage(pack)) {
						if (!pack.packageName.equals("android")) {
							if (!pack.packageName.equals("com.fensator.opt")) {
								it = pManager
										.getLaunchIntentForPackage(pack.packageName);
								if (it != null) {
									String packageName = pack.packageName;
									String appName = pack
											.loadLabel(
													instance.getPackageManager())
											.toString();

									Date launchDate = getLastAppLaunchTimeForPackage(packageName);
									Date curDate = Calendar.getInstance().getTime();
									// a package removed since the list was taken counts 0 days
									long days = launchDate == null ? 0 : UninstallerMain.daysBetween(launchDate,curDate);
									Drawable appIcon = null;
									String v = "";
									AppSize size = new AppSize(0, 0, 0);
									InstalledAppInfo pi = new InstalledAppInfo(
											null, instance, appName, packageName, v, days,
											appIcon, size, true, false, true,
											null,null);

									mInstalledAppInfo.add(pi);

								}
							}
						}
					}
				}
		} catch (Exception e) {

			return false;
		}

		Collections.sort(mInstalledAppInfo, sIdleComparator);
		
		return true;
	}
	
	  
	  /**
	   * Orders by lastLaunchDay in descending order. For 30 versus 5 the difference is 25, which
	   * returns -1, so the 30-day app comes first. Returning only the sign avoids casting a long
	   * difference to int.
	   */
	  private static final Comparator<Object> sIdleComparator = new Comparator<Object>() {
	        public int compare(Object first, Object second) {
	        	InstalledAppInfo   insApp1 = (InstalledAppInfo)first;
	        	InstalledAppInfo   insApp2 = (InstalledAppInfo)second;
	            long diff = insApp1.lastLaunchDay - insApp2.lastLaunchDay;
	            return diff == 0 ? 0 : (diff > 0 ? -1 : 1);
	        }
	    };
	
	public static void startIdle(Context cont)
	{
		try{
			// Cancels the previous alarm first so only one is pending; the same intent and request
			// code 0 give a matching PendingIntent for cancel.
			stopIdle(cont);
		Intent activate = new Intent(cont,AlarmIdleApps.class);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(cont, 0, activate, 0);
		AlarmManager alarms = (AlarmManager) cont.getSystemService(Context.ALARM_SERVICE);
		// A one-shot alarm on elapsed time, which wakes the device, set 5 × INTERVAL_DAY from now.
		alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+5*AlarmManager.INTERVAL_DAY,alarmIntent);  //5 days interval
		}catch(Exception e){}
	}
	
	public static void stopIdle(Context cont)
	{
		Intent activate = new Intent(cont,AlarmIdleApps.class);
		 PendingIntent alarmIntent = PendingIntent.getBroadcast(cont, 0, activate, 0);
	     AlarmManager alarms = (AlarmManager) cont.getSystemService(Context.ALARM_SERVICE);
		Intent service=new Intent(cont,ServiceIdleApps.class);
		// Repeats the cancel and the stopService request three times, with each attempt's
		// exceptions caught separately.
		for(int i=0;i<3;i++){
			try{
			  try{
				 alarms.cancel(alarmIntent);
			  }catch(Exception e){}
			cont.stopService(service);
			}catch(Exception e){}
		}
	}   
	
	/**
	 * A fixed id, so each new idle notification replaces the previous one rather than adding
	 * another.
	 */
	public static int NOTIFICATION_ID_IDLE = 25;
	
	public static void MakeNotificationIdle(Context cont,String summ)
	{
		CharSequence NotificationTitle, NotificationContent, NotificationTicket;
		try {
			NotificationManager myNotificationManager = 
				(NotificationManager)cont.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationTicket = cont.getResources().getString(R.string.app_name);
			NotificationTitle  = cont.getResources().getString(R.string.pref_appman_idleapps);
			NotificationContent = summ;

			// The when argument of 0 sets the notification's timestamp to the epoch.
			Notification notification = 
			new Notification(R.drawable.ic_launcher, NotificationTicket, 0);

			Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
			// Tapping the notification opens UninstallerMain.
			notificationIntent.setClass(cont.getApplicationContext(),UninstallerMain.class);
			PendingIntent contentIntent = 
				PendingIntent.getActivity(cont.getApplicationContext(), 0, notificationIntent, 0);

			notification.setLatestEventInfo(
					cont.getApplicationContext(), 
					NotificationTitle, 
					NotificationContent, 
					contentIntent);

			myNotificationManager.notify(NOTIFICATION_ID_IDLE, notification);
			// Stores SORT_ORDER_IDLE under "sortuninstall" in "gamebooster_pref". It uses the
			// static instance rather than cont.
			instance.getSharedPreferences("gamebooster_pref",
					Context.MODE_PRIVATE).edit().putInt("sortuninstall", UninstallerMain.SORT_ORDER_IDLE).commit();
		}
		catch(Exception error) {}
	}
	
}

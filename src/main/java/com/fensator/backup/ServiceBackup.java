/*
 * Copies the APK of a package named in the starting intent to external storage and reports success
 * in a notification. onStartCommand saves the intent in latestIntent and runs DoBackgroundTask.
 * Its doInBackground calls backupNewPackage off the main thread, and its onPostExecute stops the
 * service. backupNewPackage uses validPath to locate the installed APK, backupPackage to build and
 * check the destination, and copyFile to write it; a non-null path from backupPackage means
 * success. The static instance field, set in onCreate and onStartCommand, serves as the Context
 * for backupNewPackage and backupPackage.
 */
package com.fensator.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.fensator.opt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ServiceBackup extends Service {
	/**
	 * Static reference to the running service; isInstanceCreated reports whether it has been set.
	 */
	static Context instance = null;
	Object iConnectivityManager = null;
	private final IBinder binder = new MyBinder();
	/**
	 * Fixed notification ID, so each new backup notification replaces the previous one.
	 */
	public static int NOTIFICATION_ID_BACKUP = 26;

	  private static final String inputBackupPrefix = "/data/app/";
	  private static final String inputBackupSuffix1 = "-1.apk";
	  private static final String outputBackupPrefix = "/CleanDroid/App_Backup/";
	  private static final String outputBackupSuffix = ".apk";
	  /**
	   * Intent extra key carrying the package name to back up.
	   */
	  public static final String newPackageName = "newpackage";
	Intent latestIntent = null;
	Typeface font_xolonium = null;

	public static boolean isInstanceCreated() {
		if (instance == null) {
			return false;
		}
		return true;
	}
	public class MyBinder extends Binder {
		ServiceBackup getService() {
			return ServiceBackup.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		instance = this;

	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		instance = this;

		// Saved for the background task. Under START_STICKY a restart can deliver a null intent,
		// and backupNewPackage then skips the backup.
		latestIntent=intent;

		// Any exception while starting the task is ignored. Only onPostExecute calls stopSelf, so
		// in that case the service keeps running.
		try {  new DoBackgroundTask().execute(); } catch (Exception e) {}

		return START_STICKY;

	}

	private void backupNewPackage() {
			
			if (latestIntent!=null){
				String packName=latestIntent.getStringExtra(newPackageName);
				String outputPath=backupPackage(packName);
				if (outputPath!=null){
					String txt_backup= instance.getResources().getString(R.string.backup_success_toast);
					
					// Fallback label, used when the package manager cannot resolve the package.
					String appName="the new app.";
					try {
						appName = instance.getPackageManager().getApplicationInfo(packName, 0).loadLabel(instance.getPackageManager()).toString();

					} catch (PackageManager.NameNotFoundException e) { }
 				// Example: a success string "Backup done" and label "Notes" give "Backup done
 				// Notes" followed by a newline.
 				txt_backup=txt_backup+" "+appName+"\n";
 				// Called from doInBackground, so the notification is posted from the worker
 				// thread.
 				MakeNotificationBackUp(instance, txt_backup);
				}
			}

		}	



	@Override
	public void onDestroy() {

		super.onDestroy();
	}

 
	  	public static void MakeNotificationBackUp(Context cont, String summ) {

		try {
			NotificationManager myNotificationManager = (NotificationManager) cont.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence NotificationTicker = cont.getResources().getString(R.string.app_name);
			CharSequence NotificationTitle = cont.getResources().getString(R.string.bk_pref_backupapps);


			CharSequence NotificationContent = summ;
			// Timestamp argument is 0. Tapping the notification opens BackupMain through the
			// PendingIntent, and any exception is swallowed so it never reaches the caller.
			Notification notification = new Notification(R.drawable.ic_launcher, NotificationTicker, 0);
			Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
			notificationIntent.setClass(cont.getApplicationContext(), BackupMain.class);
			PendingIntent contentIntent = PendingIntent.getActivity(cont.getApplicationContext(), 0, notificationIntent, 0);
			notification.setLatestEventInfo(cont.getApplicationContext(), NotificationTitle, NotificationContent, contentIntent);
			myNotificationManager.notify(NOTIFICATION_ID_BACKUP, notification);
		} catch (Exception e) {
		}
		return;

	}
	  
	private static boolean copyFile(String inputPath, String outputPath, String outputDir) {

		InputStream in = null;
		OutputStream out = null;
		try {

			// create output directory if it doesn't exist
			File dir = new File(outputDir);
			// The mkdirs result is not checked; if the folder cannot be made, the output stream
			// throws and the method returns false.
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}

			in = new FileInputStream(inputPath);
			out = new FileOutputStream(outputPath);

			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[1024];
			int read;

			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}

			in.close();
			in = null;

			// write the output file
			out.flush();
			out.close();
			out = null;

 			return true;

		} catch (FileNotFoundException fnfe1) {
			// Only the not-found case is logged; other exceptions fall through silently, and both
			// paths return false.
			Log.e("tag", fnfe1.getMessage());

		}

		catch (Exception e) {

			 
		}
		finally {
			// a failed copy still closes both files
			try { if (in != null) in.close(); } catch (Exception e) { }
			try { if (out != null) out.close(); } catch (Exception e) { }
		}
		return false;
		
	}
	  
	private static boolean isInsideDir(String path, String dir) {
		try {
			// The trailing separator stops a sibling folder with the same prefix from matching, so
			// ".../com.a" does not accept ".../com.ab/x.apk". Canonical paths also resolve ".."
			// segments before the comparison.
			String base = new File(dir).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private String validPath(String pkName) {

		// Try the install suffixes -1 to -9; fall back to -1.
		String path = inputBackupPrefix + pkName + inputBackupSuffix1;
		// For package com.a.b it checks /data/app/com.a.b-1.apk through com.a.b-9.apk and returns
		// the first one that exists.
		for (int i = 1; i < 10; i++) {
			path = inputBackupPrefix + pkName + "-" + Integer.toString(i) + outputBackupSuffix;
			File file = new File(path);
			if (file.exists()) {
 				return path;
			}

		}
		// When none exists, the -1 path is returned anyway; copyFile then cannot open it and
		// reports false.
		path = inputBackupPrefix + pkName + inputBackupSuffix1;
		return path;
	}
	  
	String backupPackage(String pkName) {

		String inputPath = validPath(pkName);
 		PackageManager pm = instance.getPackageManager();
		String outputPath = null;
		String appName = "";
		String version = "";
		
		try {
			// An unknown package ends the backup with null before any file work.
			appName = pm.getApplicationInfo(pkName, 0).loadLabel(pm).toString();

				} catch (PackageManager.NameNotFoundException e) { return outputPath; }

		
		try {
			// versionName stays empty when the lookup fails, giving a file name such as
			// "Notes_.apk".
			version = pm.getPackageInfo(pkName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) { }

		
		String outputDir = Environment.getExternalStorageDirectory().getAbsolutePath() + outputBackupPrefix + pkName;
		// Example: package com.a.b labelled "Notes" at version 1.2 becomes <external
		// storage>/CleanDroid/App_Backup/com.a.b/Notes_1.2.apk.
		outputPath = outputDir + "/" + appName + "_" + version + outputBackupSuffix;
		// Label and version come from the package and may contain separators or "..", so the built
		// path must stay under the package's folder.
		if (!isInsideDir(outputPath, outputDir)) {
			return null;
		}
		boolean suc = copyFile(inputPath, outputPath, outputDir);

		// Callers treat null as failure.
		if (!suc) {
 			outputPath=null;
		}
		return  outputPath;
	}
	  
	public class DoBackgroundTask extends AsyncTask<URL, Integer, Long> {
		protected Long doInBackground(URL... urls) {
	
			backupNewPackage();
	
			return 0L;
		}
		protected void onPostExecute(Long result) {
				// Runs on the main thread after doInBackground returns.
				ServiceBackup.this.stopSelf();// the service stops itself once the backup is done
		}
	}
}

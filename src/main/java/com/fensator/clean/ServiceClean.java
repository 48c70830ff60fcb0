/*
 * Runs one cleaning pass in the background each time the service is started, then stops itself.
 * onStartCommand stores the intent, package manager and preferences and launches DoBackgroundTask.
 * That task picks the widget path, or the scheduled path when auto-clean is on and the start did
 * not come from the widget. Both paths ask each installed package's cache size through reflective
 * PackageManager calls, whose binder callbacks feed countReport. The worker thread polls
 * finishDoInBack until the expected count is reached, then requests the storage free and posts a
 * summary notification.
 */
package com.fensator.clean;

import android.app.Service;
import android.content.SearchRecentSuggestionsProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Browser;
import android.provider.SearchRecentSuggestions;

import com.fensator.opt.R;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

public class ServiceClean extends Service {

	Object iConnectivityManager = null;
	private final IBinder binder = new MyBinder();
	private PackageManager pManager;
	Intent intent;
	/**
	 * Number of size reports counted in the current pass; reset to zero at the start of each
	 * cleaning path.
	 */
	private int stubCallNo = 0;
	/**
	 * Sum in bytes of the positive cache sizes reported in the current pass.
	 */
	protected long totalcache = 0;
	/**
	 * Volatile so the worker's polling loop sees the value written by countReport on a binder
	 * thread.
	 */
	protected volatile boolean finishDoInBack = false;
	/**
	 * Assigned in onCreate and onStartCommand, and used as the Context for every cleaning step;
	 * isInstanceCreated reports whether either has run.
	 */
	static Context instance = null;
	/**
	 * Notification text: the plain success message plus a period, replaced by the message plus the
	 * formatted size once the free request returns.
	 */
	private String summ = "";
	SharedPreferences prefs;
	static public boolean isInstanceCreated() {
		return instance != null;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		instance = this;
		isFromWidget = false;
	}

	public static final String ISFROMWIDGET = "isfromwidget";
	boolean isFromWidget = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		this.intent = intent;
		pManager = getPackageManager();
		isFromWidget = false;
		prefs = instance.getSharedPreferences(
				"gamebooster_pref", Context.MODE_PRIVATE);
		// Under START_STICKY the service can be restarted with a null intent; the resulting
		// NullPointerException lands here and counts as not from the widget.
		try {
			isFromWidget = intent.getBooleanExtra(ISFROMWIDGET, false);
		} catch (Exception e) {
			isFromWidget = false;
		}

		// Do some stuff in background
		try {
			new DoBackgroundTask().execute();
		} catch (Exception e) {

		}
		// Asks the system to recreate the service if it is killed; DoBackgroundTask calls stopSelf
		// once the pass ends.
		return Service.START_STICKY;
	}

	private void cleanAsScheduled() {

		SharedPreferences pre = instance.getSharedPreferences(
				"gamebooster_pref", Context.MODE_PRIVATE);

		// Five option flags used below: cache, clipboard, browser history, browser searches and
		// store search history, in that order.
		boolean[] b = MenuListFragment.LoadShared(MenuListFragment.LOADTYPE_CLEANOPTS, instance, pre);
		stubCallNo = 0;
		totalcache = 0;
		finishDoInBack = false;
		summ = instance.getResources().getString(R.string.cl_clean_suc)
				+ ".";

		int pos = MenuListFragment.LoadSharedOpts(MenuListFragment.LOADTYPE_CLEANFREQ, instance, pre);

		String[] valArr = instance.getResources().getStringArray(
				R.array.cleanfreq_values_pro);
		// Turns the frequency value into a minimum cache size in megabytes: a negative entry gives
		// its magnitude, any other gives -1, which every total passes.
		int val = Integer.parseInt(valArr[pos]);
		if (val < 0) {
			val = val * -1;
		} else {
			val = -1;
		}

		if (b[0]) {

			final List<ApplicationInfo> packages = pManager
					.getInstalledApplications(0);

			for (int i = 0; i < packages.size(); i++) {
				ApplicationInfo pack = packages.get(i);

				if (!pack.packageName.equals(instance.getPackageName())) {
					try {
						String packageName = pack.packageName;
						try {
							Method getPackageSizeInfo;
							getPackageSizeInfo = pManager.getClass().getMethod(
									"getPackageSizeInfo", String.class,
									IPackageStatsObserver.class);
							getPackageSizeInfo.invoke(pManager, packageName,
									new IPackageStatsObserver.Stub() {
										@Override
										public void onGetStatsCompleted(
												PackageStats pStats,
												boolean succeeded) throws RemoteException {
											// Completion fires one call early: the app's own
											// package is skipped, so at most size()-1 callbacks
											// arrive. A package whose query fails is counted
											// where it fails.
											countReport(pStats.cacheSize, packages.size() - 1);
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
							countReport(0, packages.size() - 1);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Callbacks arrive on binder threads and update these fields under the service's lock;
			// this busy wait polls every 100 ms until the count is reached.
			while (!finishDoInBack) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			finishDoInBack = false;

			// Integer division truncates, so 1.9 MB counts as 1. With a threshold of 50 and a 30
			// MB total the method returns here, which also skips the clipboard and browser steps
			// and the notification.
			if (((totalcache / 1024 / 1024) < val)) {
				return;
			}

			try {
				PackageManager pm = instance.getPackageManager();
				// The free request passes a fixed large size and an empty observer; the code
				// carries on without waiting for removal to finish.
				Method freeStorageAndNotify = pm.getClass().getMethod(
						"freeStorageAndNotify", Long.TYPE,
						IPackageDataObserver.class);
				freeStorageAndNotify.invoke(pm, 10000000000000L,
						new IPackageDataObserver.Stub() {
							@Override
							public void onRemoveCompleted(String packageName,
									boolean succeeded) throws RemoteException {

							}
						});
				// The reported amount is the measured cache total before freeing, not a confirmed
				// amount removed; a failed request reports none.
				CleanerPlus.addnSaveTotalCleaned(instance, totalcache);
				summ = instance.getResources().getString(R.string.cl_clean_suc)
						+ " " + CleanerPlus.formatSize(totalcache);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Runs whether or not the cache option was on, as long as the threshold return above was
		// not taken.
		if (b[1]) {
			CleanItem.cleanClipboard(instance);
		}
		if (b[2]) {
			cleanBrowserHistory(instance);
		}
		if (b[3]) {
			cleanBrowserSearch(instance);
		}
		if (b[4]) {
			cleanGooglePlaySearch(instance);
		}

		// Notification defaults to on when the preference was never saved.
		if (prefs.getBoolean("cleaner_cleannotify", true)) {
			ServiceUtilities.MakeNotificationClean(instance, summ);
		}
	}

	/**
	 * Same cache measurement and free request as the scheduled path, but with no option flags and
	 * no size threshold, and the notification is always posted.
	 */
	private void cleanFromWidget() {

		stubCallNo = 0;
		totalcache = 0;
		finishDoInBack = false;
		summ = instance.getResources().getString(R.string.cl_clean_suc)
				+ ".";
		final List<ApplicationInfo> packages = pManager
				.getInstalledApplications(0);
		for (int i = 0; i < packages.size(); i++) {
			ApplicationInfo pack = packages.get(i);

			if (!pack.packageName.equals(instance.getPackageName())) {
				try {
					String packageName = pack.packageName;
					try {
						Method getPackageSizeInfo;
						getPackageSizeInfo = pManager.getClass().getMethod(
								"getPackageSizeInfo", String.class,
								IPackageStatsObserver.class);
						getPackageSizeInfo.invoke(pManager, packageName,
								new IPackageStatsObserver.Stub() {
									@Override
									public void onGetStatsCompleted(
											PackageStats pStats,
											boolean succeeded) throws RemoteException {

										countReport(pStats.cacheSize, packages.size() - 1);
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
						countReport(0, packages.size() - 1);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Same 100 ms poll as the scheduled path, waiting for countReport to set the flag.
		while (!finishDoInBack) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		finishDoInBack = false;

		try {
			PackageManager pm = instance.getPackageManager();
			Method freeStorageAndNotify = pm.getClass().getMethod(
					"freeStorageAndNotify", Long.TYPE,
					IPackageDataObserver.class);
			freeStorageAndNotify.invoke(pm, 10000000000000L,
					new IPackageDataObserver.Stub() {
						@Override
						public void onRemoveCompleted(String packageName,
								boolean succeeded) throws RemoteException {

						}
					});
			// a failed request reports no amount
			CleanerPlus.addnSaveTotalCleaned(instance, totalcache);
			summ = instance.getResources().getString(R.string.cl_clean_suc)
					+ " " + CleanerPlus.formatSize(totalcache);

		} catch (Exception e) {
			e.printStackTrace();
		}

		ServiceUtilities.MakeNotificationClean(instance, summ);

	}

	/**
	 * Counts one package, reported or failed, adding a positive cache size to the total; the
	 * wait ends once the expected number has counted. Callbacks call this on binder threads.
	 */
	private synchronized void countReport(long cacheSize, int expected) {
		if (cacheSize > 0) {
			totalcache = totalcache + cacheSize;
		}
		stubCallNo = stubCallNo + 1;
		if (stubCallNo >= expected) {
			finishDoInBack = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	public class MyBinder extends Binder {
		/**
		 * Lets a bound client reach this service object through the binder returned by onBind.
		 */
		ServiceClean getService() {
			return ServiceClean.this;
		}
	}

	public class DoBackgroundTask extends AsyncTask<URL, Integer, Long> {
		@Override
		protected Long doInBackground(URL... urls) {

			// Scheduled cleaning runs only when auto-clean is enabled and the start did not come
			// from the widget; rearming the alarm comes first.
			if (prefs.getBoolean("cleaner_autocleancb", false)
					&& !isFromWidget) {
				ServiceUtilities.startClean(instance);
				cleanAsScheduled();
			}
			if (isFromWidget) {
				cleanFromWidget();
			}

			return 0L;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Runs on the main thread after doInBackground returns, ending the service whichever
			// path ran.
			stopSelf();
		}
	}

	static void cleanBrowserHistory(Context instance) {
		CleanerPlus.needRefresh = true;
		try {
			// Deletes only the rows whose bookmark column is 0, leaving saved bookmarks in place.
			instance.getContentResolver().delete(Browser.BOOKMARKS_URI, "bookmark = ?", new String[] { "0" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void cleanBrowserSearch(Context instance) {

		CleanerPlus.needRefresh = true;
		try {
			// Null selection deletes every row at the searches URI.
			instance.getContentResolver().delete(Browser.SEARCHES_URI, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void cleanGooglePlaySearch(Context instance) {

		CleanerPlus.needRefresh = true;
		try {
			// Each provider authority is cleared in its own try, so a failure on the first does
			// not skip the second.
			new SearchRecentSuggestions(
					instance,
					"com.android.vending.SuggestionsProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).clearHistory();
		} catch (Exception e) {

		}

		try {
			new SearchRecentSuggestions(
					instance,
					"com.google.android.finsky.RecentSuggestionsProvider",
					SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).clearHistory();
		} catch (Exception e) {

		}

	}

}

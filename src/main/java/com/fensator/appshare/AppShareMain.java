/*
 * Lists the device's launchable, non-system apps with their storage sizes and lets the user share
 * their APKs, either by checking several and pressing the share button or by swiping one row away.
 * ListAppTask collects package sizes through asynchronous callbacks and waits until every package
 * is counted. It then sorts the list by the saved order and hands it to the list adapter. Static
 * runnables posted on one shared Handler spin the progress wheel and collapse or restore the
 * scanning panel. The repeating mUpdateTextNum tick watches needRefresh, so setting that flag from
 * a swipe or a sort choice starts a fresh scan.
 */
package com.fensator.appshare;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fensator.opt.R;
import com.progresswheel.ProgressWheel;
import com.haarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.haarman.listviewanimations.itemmanipulation.SwipeDismissAdapter;
import com.haarman.listviewanimations.itemmanipulation.contextualundo.ContextualUndoAdapter;
import com.haarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.haarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.io.File;
import java.lang.reflect.Method;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressLint("NewApi")
public class AppShareMain extends SherlockFragmentActivity implements
		OnDismissCallback, ContextualUndoAdapter.DeleteItemCallback {

	/**
	 * Static so the static runnables can find views; it holds whichever instance ran onCreate
	 * last.
	 */
	static Activity act;

	Typeface font_xolonium = null;

	Map<String, String> packBeg_summary = new HashMap<String, String>();
	Typeface font_digital = null;

	Context cont;
	/**
	 * Set by swipe and sort actions; the mUpdateTextNum tick or onResume consumes it and rescans.
	 */
	public static boolean needRefresh = false;

	/**
	 * Written from the scan loop and binder callbacks, so it is changed only through countPackage
	 * or under the instance lock.
	 */
	int sizeCount = 0;

	/**
	 * Counts one package, skipped, failed or reported, and ends the wait at the total. Callbacks
	 * call this on binder threads.
	 */
	private synchronized void countPackage(int total) {
		sizeCount++;
		if (sizeCount >= total) {
			finishDoInBack = true;
		}
	}

	/**
	 * Filled by size callbacks on binder threads under the instance lock, then returned to
	 * onPostExecute as the scan result.
	 */
	List<InstalledAppInfo> mInstalledAppInfo = new ArrayList<InstalledAppInfo>();
	PackageManager pManager;

	/**
	 * Backing list shared with the adapter; it is replaced by a new list in onCreate and cleared
	 * and refilled after each scan.
	 */
	private static List<InstalledAppInfo> data;
	private SwipeListAdapter adapter;

	private static ProgressWheel pw_scanning;

	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	static final String TF_PATH_DIGITAL = "fonts/digital.ttf";
	public static final String SORT_APPSHARE = "sortappshare";
	public static final int SORT_ORDER_ALPHA = 1;
	public static final int SORT_ORDER_SIZE = 2;

	private SharedPreferences prefs;
	/**
	 * Orders by label using the default-locale Collator, so accents and case sort as the user's
	 * language expects.
	 */
	private static final Comparator<Object> sAppNameComparator = new Comparator<Object>() {
		private final Collator collator = Collator.getInstance();

		public int compare(Object first, Object second) {
			InstalledAppInfo insApp1 = (InstalledAppInfo) first;
			InstalledAppInfo insApp2 = (InstalledAppInfo) second;
			return collator.compare(insApp1.appName, insApp2.appName);
		}
	};

	/**
	 * Largest total size first.
	 */
	private static final Comparator<Object> sSizeComparator = new Comparator<Object>() {
		public int compare(Object first, Object second) {

			InstalledAppInfo insApp1 = (InstalledAppInfo) first;
			InstalledAppInfo insApp2 = (InstalledAppInfo) second;

			// The long difference is compared by sign rather than cast to int, so large sizes
			// cannot overflow the result; e.g. 300 and 100 give diff 200, which returns -1 and
			// puts the 300-byte app first.
			long diff = insApp1.appSize.totalSize - insApp2.appSize.totalSize;
			return diff == 0 ? 0 : (diff > 0 ? -1 : 1);
		}
	};

	/**
	 * Volatile because a binder thread sets it through countPackage while the background thread
	 * polls it.
	 */
	public volatile boolean finishDoInBack = false;
	static Handler mHandler = new Handler();
	/**
	 * Reposts itself on every run, so it keeps running on the main thread from onResume until
	 * onPause removes it, updating the count and refreshing whenever needRefresh is set.
	 */
	private Runnable mUpdateTextNum = new Runnable() {
		public void run() {

			if (needRefresh) {
				TextView countText = (TextView) act
						.findViewById(R.id.id_game_header_text_num_children);
				countText.setText(Integer.toString(data.size()));
				refresh();

			}

			mHandler.post(mUpdateTextNum);

		}

	};
	/**
	 * Restores the scanning panel to the full height remembered by mUpdateHideScan1 and shows it
	 * again before a rescan.
	 */
	private static Runnable mUpdateUnhideScan = new Runnable() {
		public void run() {

			try {
				LinearLayout linScan = (LinearLayout) act
						.findViewById(R.id.id_game_scanning_lin_layout);

				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				relParam.height = initialScanHeight;
				linScan.setLayoutParams(relParam);
				linScan.setVisibility(View.VISIBLE);
				TextView txtScan = (TextView) act
						.findViewById(R.id.id_game_scanning_text);
				txtScan.setText(R.string.app_game_empty);

				// Each of these runnables removes any still-queued copies of itself, so a repeated
				// post does not run the step twice.
				mHandler.removeCallbacks(mUpdateUnhideScan);

			} catch (Exception e) {

			}
		}
	};
	/**
	 * Full panel height in pixels, captured once on the first collapse and reused by every later
	 * step and by the restore.
	 */
	static int initialScanHeight = 0;
	/**
	 * First of four chained steps that shrink the panel 100 ms apart; with a height of 200 px the
	 * steps give 150, 100, 50 and then 0, after which the panel is hidden.
	 */
	private static Runnable mUpdateHideScan1 = new Runnable() {
		public void run() {

			try {

				final LinearLayout linScan = (LinearLayout) act
						.findViewById(R.id.id_game_scanning_lin_layout);

				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Measured only the first time, because later collapses start from a panel that
				// the restore set back to this same height.
				if (initialScanHeight == 0) {
					initialScanHeight = linScan.getHeight();
				}

				relParam.height = initialScanHeight * 3 / 4;
				linScan.setLayoutParams(relParam);
				mHandler.postDelayed(mUpdateHideScan2, 100);
				mHandler.removeCallbacks(mUpdateHideScan1);

			} catch (Exception e) {

			}
		}
	};
	private static Runnable mUpdateHideScan2 = new Runnable() {
		public void run() {

			try {

				LinearLayout linScan = (LinearLayout) act
						.findViewById(R.id.id_game_scanning_lin_layout);

				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				relParam.height = initialScanHeight / 2;
				linScan.setLayoutParams(relParam);
				mHandler.postDelayed(mUpdateHideScan3, 100);
				mHandler.removeCallbacks(mUpdateHideScan2);

			} catch (Exception e) {

			}
		}
	};
	private static Runnable mUpdateHideScan3 = new Runnable() {
		public void run() {

			try {

				LinearLayout linScan = (LinearLayout) act
						.findViewById(R.id.id_game_scanning_lin_layout);

				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				relParam.height = initialScanHeight / 4;
				linScan.setLayoutParams(relParam);
				mHandler.postDelayed(mUpdateHideScan4, 100);
				mHandler.removeCallbacks(mUpdateHideScan3);

			} catch (Exception e) {

			}
		}
	};
	private static Runnable mUpdateHideScan4 = new Runnable() {
		public void run() {

			try {
				LinearLayout linScan = (LinearLayout) act
						.findViewById(R.id.id_game_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				relParam.height = 0;

				linScan.setLayoutParams(relParam);
				linScan.setVisibility(View.GONE);

				// Once the panel is gone and the scan found nothing, the empty-view text is
				// switched to the no-results message.
				if (data.size() <= 0) {
					TextView textEmpty = (TextView) act
							.findViewById(R.id.game_empty);
					textEmpty.setText(R.string.ad_game_empty_null);
				}

				mHandler.removeCallbacks(mUpdateHideScan4);

			} catch (Exception e) {

			}
		}
	};

	private static Runnable mscan_start_spin = new Runnable() {
		public void run() {

			try {
				// Skips the reset while already spinning, so overlapping starts do not restart the
				// wheel.
				if (!pw_scanning.isSpinning) {
					pw_scanning.resetCount();
					pw_scanning.spin();
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
			mHandler.removeCallbacks(mscan_start_spin);
		}
	};
	private static Runnable mscan_stop_spin = new Runnable() {
		public void run() {

			try {
				pw_scanning.stopSpinning();
				pw_scanning.resetCount();

			} catch (Exception e) {

				try {
					e.printStackTrace();
				} catch (Exception e1) {

				}
			}

			try {
				mHandler.removeCallbacks(mscan_stop_spin);
			} catch (Exception e) {

			}
		}
	};
	private ListView swipeListView;

	/**
	 * Stops the self-reposting tick so it does not run while the activity is in the background.
	 */
	@Override
	public void onPause() {

		super.onPause();
		mHandler.removeCallbacks(mUpdateTextNum);

	}

	/**
	 * Starts the tick and rescans at once if a flag was set while paused.
	 */
	@Override
	public void onResume() {

		mHandler.post(mUpdateTextNum);

		refresh();
		super.onResume();
	}

	private void refresh() {
		if (needRefresh) {
			mHandler.post(mUpdateUnhideScan);
			swipeListView.setAdapter(adapter);
			mHandler.post(mscan_start_spin);

			// Cleared before the task starts, so the next tick of mUpdateTextNum does not launch a
			// second scan.
			needRefresh = false;
			new ListAppTask().execute();

		}
	}

	/**
	 * Removes the row from the shared list and redraws; position indexes data directly.
	 */
	@Override
	public void deleteItem(int position) {
		data.remove(position);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Wraps the base adapter so rows slide in from the bottom, and makes that wrapper the list's
	 * adapter.
	 */
	private void setAnimateAdapters() {
		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(
				adapter);
		animAdapter.setAbsListView(swipeListView);
		swipeListView.setAdapter(animAdapter);
	}

	/**
	 * Shares the APK of each swiped row rather than deleting it, then flags a rescan so the row
	 * comes back in a rebuilt list.
	 */
	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
		needRefresh = true;

		for (int position : reverseSortedPositions) {
			shareSingle(position);

		}

		mHandler.post(mUpdateTextNum);

	}

	/**
	 * Returns a percentage string up to ten below end; e.g. end 90 yields a value from "80%" to
	 * "90%", because nextInt(11) gives 0 to 10.
	 */
	String getRand(int end) {
		Random r = new Random();
		int offset = r.nextInt(11);
		return new StringBuilder(Integer.toString(end - offset)).append("%")
				.toString();

	}

	/**
	 * Wraps the base adapter so rows can be swiped, using the front view and the left and right
	 * back labels from the row layout.
	 */
	private void setSwipeDismissAdapter() {
		SwipeDismissAdapter ada = new SwipeDismissAdapter(adapter, this);
		ada.setAbsListView(swipeListView);
		ada.setIsParentHorizontalScrollContainer(true);
		ada.setFrontViewResId(R.id.front);
		ada.setBackLTViewResId(R.id.backTextLeft);
		ada.setBackRTViewResId(R.id.backTextRight);
		ada.setMoveDirection(0);

		// The game_empty view appears whenever the adapter has no rows.
		swipeListView.setEmptyView(findViewById(R.id.game_empty));
		swipeListView.setAdapter(ada);
	}

	/**
	 * Scans installed packages off the main thread; only one should run at a time because every
	 * run shares mInstalledAppInfo, sizeCount and finishDoInBack.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public class ListAppTask extends
			AsyncTask<Void, Void, List<InstalledAppInfo>> {

		@Override
		protected List<InstalledAppInfo> doInBackground(Void... args) {

			// Package sizes are reported through asynchronous callbacks, so this method counts
			// them in sizeCount and waits below until the count reaches packages.size() before
			// returning.
			final List<ApplicationInfo> packages = pManager
					.getInstalledApplications(0);
			// Drops results of a previous scan, since the same list is reused.
			if (!mInstalledAppInfo.isEmpty())
				mInstalledAppInfo.clear();

			// sizeCount counts every package: skipped ones and failed queries are counted here in
			// the loop, and reported ones in the callback. Completion is detected only when the count reaches
			// the full list size.
			sizeCount = 0;

			for (int i = 0; i < packages.size(); i++) {

				final ApplicationInfo pack = packages.get(i);

				// Keeps only non-system apps that have a launcher entry, excluding the platform
				// package and this app's own package; every other package is counted straight
				// away.
				if (!isSystemPackage(pack)
						&& !pack.packageName.equals("android")
						&& !pack.packageName.equals("com.fensator.opt")
						&& pManager.getLaunchIntentForPackage(pack.packageName) != null) {

					try {

						String packageName = pack.packageName;
						try {
							// getPackageSizeInfo is hidden, so it is called through reflection
							PackageManager pm = cont.getPackageManager();
							Method getPackageSizeInfo = pm.getClass()
									.getMethod("getPackageSizeInfo",
											String.class,
											IPackageStatsObserver.class);
							// The observer runs on a binder thread, possibly after this loop has
							// moved on. It adds to mInstalledAppInfo and bumps sizeCount from that
							// thread, under the same lock as the loop.
							getPackageSizeInfo.invoke(pm, packageName,
									new IPackageStatsObserver.Stub() {

										@Override
										public void onGetStatsCompleted(
												PackageStats pStats,
												boolean succeeded)
												throws RemoteException {

											ApplicationInfo packi;
											// Reloads the info by the reported package name and
											// falls back to the captured entry if the package has
											// gone meanwhile.
											try {
												packi = pManager
														.getApplicationInfo(
																pStats.packageName,
																0);
											} catch (PackageManager.NameNotFoundException e) {
												packi = pack;
											}

											String appName = packi.loadLabel(
													cont.getPackageManager())
													.toString();

											// Any exception or error while loading the icon falls
											// back to the bundled default icon, so one bad package
											// does not end the scan.
											Drawable appIcon;
											try {
												appIcon = packi
														.loadIcon(cont
																.getPackageManager());
											} catch (java.lang.Exception e) {
												appIcon = cont.getResources()
														.getDrawable(
																R.drawable.def_app_icon);
												e.printStackTrace();

											} catch (java.lang.Error e) {
												appIcon = cont.getResources()
														.getDrawable(
																R.drawable.def_app_icon);
												e.printStackTrace();
											}

											// Stays empty when the package cannot be found.
											String version = "";
											try {
												version = pManager
														.getPackageInfo(
																pStats.packageName,
																0).versionName;
											} catch (PackageManager.NameNotFoundException e) {
											}

											// Below Honeycomb the sizes stay as given to the
											// constructor; the branches below add external storage
											// for newer releases.
											final AppSize size = new AppSize(
													pStats.cacheSize,
													pStats.dataSize,
													pStats.codeSize);
											// From Honeycomb up to before Ice Cream Sandwich,
											// external cache, data, media and obb are added, but
											// not external code; e.g. cache 10 plus external cache
											// 5 gives 15.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
													&& Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
												size.cacheSize = pStats.cacheSize
														+ pStats.externalCacheSize;

												size.dataSize = pStats.dataSize
														+ pStats.externalDataSize
														+ pStats.externalMediaSize
														+ pStats.externalObbSize;

												size.codeSize = pStats.codeSize;

												size.totalSize = size.cacheSize
														+ size.dataSize
														+ size.codeSize;
											} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
												size.cacheSize = pStats.cacheSize
														+ pStats.externalCacheSize;

												size.dataSize = pStats.dataSize
														+ pStats.externalDataSize
														+ pStats.externalMediaSize
														+ pStats.externalObbSize;

												// From Ice Cream Sandwich on, external code size is
												// also included in the code size and in the total.
												size.codeSize = pStats.codeSize
														+ pStats.externalCodeSize;

												size.totalSize = size.cacheSize
														+ size.dataSize
														+ size.codeSize;
											}
											final InstalledAppInfo pi = new InstalledAppInfo(
													act, cont, appName,
													pStats.packageName, version, 0,
													appIcon, size, true, false,
													true, null, "");

											// Same lock as countPackage, so additions from several
											// binder threads do not interleave.
											synchronized (AppShareMain.this) {
												mInstalledAppInfo.add(pi);
											}
											countPackage(packages.size());
										}

									});
						} catch (Exception e) {
							e.printStackTrace();
							// no report comes for a package whose query failed
							countPackage(packages.size());
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {

					countPackage(packages.size());

				}

			}
			// with no package at all, nothing was counted
			synchronized (AppShareMain.this) {
				if (sizeCount >= packages.size())
					finishDoInBack = true;
			}
			// wait until every size callback has arrived
			while (!finishDoInBack) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Reset so the next scan waits again.
			finishDoInBack = false;

			// Returns the shared list itself; onPostExecute copies it into data.
			return mInstalledAppInfo;

		}

		/**
		 * Runs on the main thread after the wait ends, sorting the results and rebuilding the
		 * adapters.
		 */
		@Override
		protected void onPostExecute(final List<InstalledAppInfo> result) {
			data.clear();
			try {
				// The order comes from preferences and defaults to alphabetical; a sort failure or
				// an unknown value leaves the callbacks' arrival order.
				switch (prefs.getInt(SORT_APPSHARE, SORT_ORDER_ALPHA)) {
				case SORT_ORDER_ALPHA:
					Collections.sort(result, sAppNameComparator);
					break;
				case SORT_ORDER_SIZE:
					Collections.sort(result, sSizeComparator);
					break;
				}
			} catch (Exception e) {

			}
			// data is cleared and refilled rather than replaced, because the adapter was built
			// around this same list object.
			data.addAll(result);

			adapter.notifyDataSetChanged();
			setSwipeDismissAdapter();

			setAnimateAdapters();
			// This updates the texts, stops the spinner, and starts the panel collapse 400 ms
			// later.
			mHandler.post(mStopTextScan);

		}
	}

	/**
	 * Shows the finished scan: restores the panel text and count, stops the wheel, and starts the
	 * four-step collapse, which at 100 ms per step ends about 700 ms after this runs.
	 */
	private Runnable mStopTextScan = new Runnable() {
		public void run() {
			try {

				TextView txtScan = (TextView) act
						.findViewById(R.id.id_game_scanning_text);
				txtScan.setText(R.string.app_game_empty);

				TextView countText = (TextView) act
						.findViewById(R.id.id_game_header_text_num_children);
				countText.setText(Integer.toString(data.size()));

				mHandler.post(mscan_stop_spin);
				mHandler.postDelayed(mUpdateHideScan1, 400);
				mHandler.removeCallbacks(mStopTextScan);
			} catch (Exception e) {

			}
		}
	};
	int scanTextIndex = 0;

	/**
	 * Item ids 1 and 2 are the sort choices added in onCreateOptionsMenu; the submenu itself has
	 * id 0 and falls through to the default.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case SORT_ORDER_ALPHA:
			prefs.edit().putInt(SORT_APPSHARE, SORT_ORDER_ALPHA).commit();
			// commit writes synchronously, so the new order is stored before the tick triggers a
			// rescan that reads it in onPostExecute.
			needRefresh = true;

			return true;
		case SORT_ORDER_SIZE:
			prefs.edit().putInt(SORT_APPSHARE, SORT_ORDER_SIZE).commit();
			needRefresh = true;

			return true;

		case android.R.id.home:

			finish();
			return true;

		default:

			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * The sort choices use the SORT_ORDER constants as item ids, which is how
	 * onOptionsItemSelected tells them apart.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		com.actionbarsherlock.view.SubMenu subMenu1 = menu.addSubMenu(0, 0, 0,
				R.string.sort);
		subMenu1.add(0, SORT_ORDER_ALPHA, 0, R.string.sortalpha);
		subMenu1.add(0, SORT_ORDER_SIZE, 0, R.string.sortsize);
		com.actionbarsherlock.view.MenuItem subMenu1Item = subMenu1.getItem();
		subMenu1Item.setIcon(R.drawable.menu_icon_sorting);
		subMenu1Item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	};

	/**
	 * Fields are set in a fixed order: data before the adapter, act and cont before any runnable,
	 * and pManager, prefs and adapter before the first scan, since the task reads all of them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_game_booster_layout);

		// A new list for each creation; the static reference then points at this instance's data.
		data = new ArrayList<InstalledAppInfo>();
		
		swipeListView = (ListView) findViewById(R.id.game_list);

		pw_scanning = (ProgressWheel) findViewById(R.id.id_game_progresswheel_scanning);

		act = this;

		cont = this;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)

			getSupportActionBar()
					.setBackgroundDrawable(
							getResources().getDrawable(
									R.drawable.actionbar_background_color_green));
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	
		getSupportActionBar()
		.setLogo(getResources().getDrawable(
				R.drawable.share_logo));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		pManager = cont.getPackageManager();
		// Same preferences file holds the sort order saved by the menu.
		prefs = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
		adapter = new SwipeListAdapter(cont, data);
		font_xolonium = Typeface.createFromAsset(cont.getAssets(),
				TF_PATH_XOLONIUM);

		font_digital = Typeface.createFromAsset(cont.getAssets(),
				TF_PATH_DIGITAL);
		TextView scanText = (TextView) findViewById(R.id.id_game_scanning_text);
		scanText.setTypeface(font_xolonium);

		TextView headerTitle = (TextView) findViewById(R.id.id_game_header_title);
		headerTitle.setTypeface(font_xolonium);

		TextView headerCount = (TextView) findViewById(R.id.id_game_header_text_num_children);
		headerCount.setTypeface(font_digital);
		TextView headerSummary = (TextView) findViewById(R.id.id_game_header_summary);
		headerSummary.setTypeface(font_xolonium);
		Button btn_share = (Button) findViewById(R.id.id_button_sharer);
		btn_share.setTypeface(font_xolonium);
		
		btn_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// selected tracks whether anything was checked. A separate check on uris tells
				// "nothing selected" apart from "selected, but no backup succeeded".
				boolean selected = false;
				ArrayList<Uri> uris = new ArrayList<Uri>();
				
				for (int i = 0; i < data.size(); i++){
					if (data.get(i).isCheckboxSelected) {
						selected = true;
						// Each checked app is copied to a temporary APK; copies that return null
						// are left out of the share.
						Uri u = data.get(i).backupPackageTemp(data.get(i).packageName);
						if (u != null) uris.add(u);
					}
				}
				
				if (selected) {
					if (!uris.isEmpty())
				InstalledAppInfo.shareAPKS(cont, uris);
					else Toast.makeText(cont, R.string.app_share_toast_not_suc, Toast.LENGTH_LONG).show();
				
				} else
					Toast.makeText(cont, R.string.app_uninstall_toast_not_suc,
							Toast.LENGTH_LONG).show();
			
			}
		});

		swipeListView.setAdapter(adapter);

		mHandler.post(mscan_start_spin);
		scanText.setText(R.string.app_game_empty);

		// First scan; later scans go through refresh.
		new ListAppTask().execute();

	}
	
	/**
	 * Shares the APK of the row at pos, or shows the failure toast when the backup copy returns
	 * null.
	 */
	void shareSingle(int pos){
		ArrayList<Uri> uris = new ArrayList<Uri>();
		Uri u = data.get(pos).backupPackageTemp(
				data.get(pos).packageName);
		if (u != null) {
			uris.add(u);
			InstalledAppInfo.shareAPKS(cont, uris);} else
				Toast.makeText(cont, R.string.app_share_toast_not_suc, Toast.LENGTH_LONG).show();
	}

	/**
	 * Finishes explicitly before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	
	/**
	 * Scales by densityDpi over the 160 dpi baseline and truncates; e.g. 10 dp at 240 dpi gives 15
	 * px.
	 */
	public int convertDpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	/**
	 * True when the system flag bit is set in the application flags.
	 */
	private boolean isSystemPackage(ApplicationInfo pkgInfo) {
		return (pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * Uses the last-modified time of the package's public APK file; returns null if the package is
	 * not installed.
	 */
	public Date getLastAppLaunchTimeForPackage(String packageName) {
		ApplicationInfo appInfo;
		Date date = null;
		try {
			appInfo = pManager.getApplicationInfo(packageName, 0);
			File sAppFileSrc = new File(appInfo.publicSourceDir);

			date = new Date(sAppFileSrc.lastModified());
		} catch (PackageManager.NameNotFoundException e) {
		}

		return date;
	}

	/**
	 * Returns a Calendar for the same day at local midnight, so times of day do not affect day
	 * counts.
	 */
	public static Calendar getDatePart(Date date) {
		Calendar cal = Calendar.getInstance(); // get calendar instance
		cal.setTime(date); // set cal to date
		cal.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
		cal.set(Calendar.MINUTE, 0); // set minute in hour
		cal.set(Calendar.SECOND, 0); // set second in minute
		cal.set(Calendar.MILLISECOND, 0); // set millisecond in second
		return cal; // return the date part
	}

	/**
	 * Steps forward one day at a time from start to end after both are truncated to midnight; e.g.
	 * 23:00 on one day to 01:00 two days later gives 2. It returns 0 when start is not before end.
	 */
	public static long daysBetween(Date startDate, Date endDate) {

		Calendar sDate = getDatePart(startDate);
		Calendar eDate = getDatePart(endDate);

		long daysBetween = 0;
		while (sDate.before(eDate)) {
			sDate.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}
		return daysBetween;
	}

	/**
	 * Back is consumed here and finishes the activity, and returning true marks the key as
	 * handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Picks the largest unit up to GB and prints one decimal, using the default locale's
	 * separators; e.g. 1536 gives "1.5 KB" and 500 gives "500.0 B".
	 */
	public static String formatSize(long size) {
		String suffix = null;

		DecimalFormat df = new DecimalFormat();
		// for format 2.0
		df.setMinimumFractionDigits(1);
		df.setMaximumFractionDigits(1);

		double sizeD = size;

		// A negative size matches neither branch, keeps a null suffix and prints as a bare number,
		// e.g. "-5.0".
		if (sizeD >= 0 && sizeD < 1024) {
			suffix = " B";
		} else if (sizeD >= 1024) {
			suffix = " KB";
			sizeD /= 1024;
			if (sizeD >= 1024) {
				suffix = " MB";
				sizeD /= 1024;
			}
			// Each step divides by 1024 again; e.g. 3221225472 bytes becomes 3145728 KB, then 3072
			// MB, then "3.0 GB".
			if (sizeD >= 1024) {
				suffix = " GB";
				sizeD /= 1024;
			}
		}
		StringBuilder resultBuffer = new StringBuilder(df.format(sizeD));

		if (suffix != null)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}

}

/*
 * Lists the launchable, non-system apps installed on the device, sorts them, and lets the user
 * uninstall them either by swiping a row away or by checking rows and pressing a button. On create
 * and on each refresh, ListAppTask scans packages on a background thread and asks for each
 * package's storage size through an asynchronous observer callback. It then sorts the result on
 * the UI thread by the saved sort order and copies it into the static data list that the adapter
 * shows. Static runnables on one Handler animate the scanning panel and spinner, reaching the
 * activity through the static act field. A self-reposting runnable watches needRefresh, which
 * swipes, the uninstall button and the sort menu set, and starts a new scan when it turns true.
 */
package com.fensator.uninstaller;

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
import android.os.AsyncTask;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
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
public class UninstallerMain extends SherlockFragmentActivity implements
		OnDismissCallback,
		ContextualUndoAdapter.DeleteItemCallback {

	/**
	 * Preference key for the saved sort order. The three SORT_ORDER values also serve as the sort
	 * submenu item ids, so onOptionsItemSelected can switch on them.
	 */
	public static final String SORT_UNINSTALLER = "sortuninstall";
	public static final int SORT_ORDER_ALPHA = 1;
	public static final int SORT_ORDER_IDLE = 2;
	public static final int SORT_ORDER_SIZE = 3;

	/**
	 * Base adapter over the same list object as data, so changes made to data show once
	 * notifyDataSetChanged is called.
	 */
	private SwipeListAdapter adapter;

	private ListView swipeListView;
	Context cont;
	PackageManager pManager;

	/**
	 * Static so the static panel runnables can read its size. onCreate replaces it with a new list
	 * on every creation.
	 */
	private static List<InstalledAppInfo> data;
	/**
	 * Set by a swipe, the uninstall button or a sort choice. mUpdateTextNum reads it and refresh
	 * clears it, so each change starts at most one rescan.
	 */
	public static boolean needRefresh = false;
	private SharedPreferences prefs;
	private static ProgressWheel pw_scanning;
	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";

	Typeface font_xolonium = null;
	Map<String, String> packBeg_summary = new HashMap<String, String>();
	/**
	 * Static handle to the running activity, which the static runnables use to find views. It is
	 * set in onCreate before any of them are posted.
	 */
	static Activity act;

	static final String TF_PATH_DIGITAL = "fonts/digital.ttf";
	Typeface font_digital = null;
	/** Sorting methods **/

	private static final Comparator<Object> sAppNameComparator = new Comparator<Object>() {
		// Orders apps by label with the default-locale Collator, so case and accents follow locale
		// rules rather than raw char codes.
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(Object first, Object second) {

			InstalledAppInfo insApp1 = (InstalledAppInfo) first;
			InstalledAppInfo insApp2 = (InstalledAppInfo) second;

			return collator.compare(insApp1.appName, insApp2.appName);
		}
	};

	/**
	 * Sorts largest total size first. It compares the sign of the difference rather than returning
	 * it, since a long difference cannot be returned as an int.
	 */
	private static final Comparator<Object> sSizeComparator = new Comparator<Object>() {

		@Override
		public int compare(Object first, Object second) {

			InstalledAppInfo insApp1 = (InstalledAppInfo) first;
			InstalledAppInfo insApp2 = (InstalledAppInfo) second;

			// Example: sizes 300 and 100 give i = 200 > 0, so -1 and the 300-byte app comes first.
			long i = (insApp1.appSize.totalSize - insApp2.appSize.totalSize);

			if (i == 0) {
				return 0;
			}

			else if (i > 0) {
				return -1;
			} else
				return 1;

		}
	};

	/**
	 * Same sign scheme as the size comparator: the app with the larger lastLaunchDay sorts first.
	 */
	private static final Comparator<Object> sIdleComparator = new Comparator<Object>() {

		@Override
		public int compare(Object first, Object second) {

			InstalledAppInfo insApp1 = (InstalledAppInfo) first;
			InstalledAppInfo insApp2 = (InstalledAppInfo) second;

			long i = (insApp1.lastLaunchDay - insApp2.lastLaunchDay);

			if (i == 0) {
				return 0;
			}

			else if (i > 0) {
				return -1;
			} else
				return 1;

		}
	};

	/**
	 * Every UI runnable here is posted to this single handler, so they run one at a time in post
	 * order.
	 */
	static Handler mHandler = new Handler();

	// Steps that show and collapse the scanning panel
	private static Runnable mUpdateUnhideScan = new Runnable() {
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act
						.findViewById(R.id.id_game_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Restores the full height that mUpdateHideScan1 recorded before it first shrank
				// the panel.
				relParam.height = initialScanHeight;

				linScan.setLayoutParams(relParam);
				linScan.setVisibility(View.VISIBLE);

				// set text
				TextView tvScanning = (TextView) act
						.findViewById(R.id.id_game_scanning_text);
				tvScanning.setText(R.string.app_game_empty);
				// Drops any still-queued copy of this runnable so a duplicate post does not run it
				// twice.
				mHandler.removeCallbacks(mUpdateUnhideScan);

			} catch (Exception e) {
			}
		}
	};

	/**
	 * Full panel height in pixels. It stays 0 until the first collapse measures it, and after that
	 * it is never re-measured.
	 */
	static int initialScanHeight = 0;

	private static Runnable mUpdateHideScan1 = new Runnable() {
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act
						.findViewById(R.id.id_game_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				// Measure only once. Later collapses start from a panel whose height the previous
				// run already changed.
				if (initialScanHeight == 0) {

					initialScanHeight = linScan.getHeight();

				}

				// First of four steps 100 ms apart. A 200 px panel goes 150, 100, 50, then 0 and
				// GONE.
				relParam.height = 3 * initialScanHeight / 4;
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
						LinearLayout.LayoutParams.MATCH_PARENT,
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
						LinearLayout.LayoutParams.MATCH_PARENT,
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
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				relParam.height = 0;
				linScan.setLayoutParams(relParam);
				linScan.setVisibility(View.GONE);

				// After the panel is gone, an empty scan switches the empty-view text to the
				// no-apps message.
				if (data.size() <= 0) {
					TextView tvEmpty = (TextView) act
							.findViewById(R.id.game_empty);
					tvEmpty.setText(R.string.app_game_empty_null);
				}

				mHandler.removeCallbacks(mUpdateHideScan4);
			} catch (Exception e) {
			}
		}
	};

	private static Runnable mscan_start_spin = new Runnable() {
		public void run() {
			try {

				// The check keeps a second start request from resetting a wheel that is already
				// spinning.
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

				e.printStackTrace();
			}

			try {

				mHandler.removeCallbacks(mscan_stop_spin);
			} catch (Exception e) {

			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();

		// Stops the polling loop of mUpdateTextNum while the activity is not in front. onResume
		// posts it again.
		mHandler.removeCallbacks(mUpdateTextNum);

	}

	@Override
	public void onResume() {

		mHandler.post(mUpdateTextNum);
		refresh();
		super.onResume();

	}

	/**
	 * Runs only when needRefresh is set: it shows the panel again, puts the plain adapter back,
	 * starts the spinner and launches a new scan.
	 */
	private void refresh() {
		if (needRefresh) {

			mHandler.post(mUpdateUnhideScan);

			swipeListView.setAdapter(adapter);
			mHandler.post(mscan_start_spin);
			// Cleared before the scan starts, so the polling loop does not start a second scan
			// while this one runs.
			needRefresh = false;
			new ListAppTask().execute();
		}

	}

	/**
	 * Undo-adapter callback: removes the row from data at once, without the uninstall path that
	 * onDismiss takes.
	 */
	@Override
	public void deleteItem(int position) {

		data.remove(position);
		adapter.notifyDataSetChanged();
	}

	private void setAnimateAdapters() {

		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(
				adapter);
		animAdapter.setAbsListView(swipeListView);
		swipeListView.setAdapter(animAdapter);

	}

	/**
	 * Swipe callback: asks to uninstall each dismissed app but leaves data unchanged. Setting
	 * needRefresh makes the polling runnable rescan and rebuild the list.
	 */
	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
		needRefresh = true;
		for (int position : reverseSortedPositions) {

			data.get(position).uninstallPackage(cont);

		}

		mHandler.post(mUpdateTextNum);
	}

	String getRand(int end) {
		Random rand = new Random();
		int i = rand.nextInt(11);

		return Integer.toString(end - i) + "%";

	}

	/**
	 * Wraps the base adapter so rows can be swiped away, with dismissals reported to onDismiss. It
	 * also sets game_empty as the list's empty view.
	 */
	private void setSwipeDismissAdapter() {
		SwipeDismissAdapter adapterSwipe = new SwipeDismissAdapter(adapter,
				this);
		adapterSwipe.setAbsListView(swipeListView);
		adapterSwipe.setIsParentHorizontalScrollContainer(true);
		adapterSwipe.setFrontViewResId(R.id.front);
		adapterSwipe.setBackLTViewResId(R.id.backTextLeft);

		adapterSwipe.setBackRTViewResId(R.id.backTextRight);
		adapterSwipe.setMoveDirection(0);
		swipeListView.setEmptyView(findViewById(R.id.game_empty));
		swipeListView.setAdapter(adapterSwipe);
	}

	/**
	 * Sort choices only save the new order and flag a refresh. The list is re-sorted when the next
	 * scan reaches onPostExecute.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			this.finish();
			break;

		case SORT_ORDER_ALPHA:
			prefs.edit().putInt(SORT_UNINSTALLER, SORT_ORDER_ALPHA).commit();
			needRefresh = true;

			break;
		case SORT_ORDER_IDLE:
			prefs.edit().putInt(SORT_UNINSTALLER, SORT_ORDER_IDLE).commit();
			needRefresh = true;

			break;
		case SORT_ORDER_SIZE:
			prefs.edit().putInt(SORT_UNINSTALLER, SORT_ORDER_SIZE).commit();
			needRefresh = true;

			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		// The parent submenu uses id 0, so selecting it falls through to the default branch.
		SubMenu subMenu1 = menu.addSubMenu(0, 0, 0, R.string.sort);

		subMenu1.add(0, SORT_ORDER_ALPHA, 0, R.string.sortalpha);

		subMenu1.add(0, SORT_ORDER_IDLE, 0, R.string.sortidle);

		subMenu1.add(0, SORT_ORDER_SIZE, 0, R.string.sortsize);

		MenuItem subMenu1Item = subMenu1.getItem();
		subMenu1Item.setIcon(R.drawable.menu_icon_sorting);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	/**
	 * Builds the view and the action bar, loads both fonts, wires the uninstall button, and starts
	 * the first scan without waiting for needRefresh.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.un_game_booster_layout);

		data = new ArrayList<InstalledAppInfo>();
		swipeListView = (ListView) findViewById(R.id.game_list);
		pw_scanning = (ProgressWheel) findViewById(R.id.id_game_progresswheel_scanning);

		act = this;
		cont = this;

		// Below API 14 the action bar gets its green background from a drawable.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getSupportActionBar()
					.setBackgroundDrawable(
							getResources()
									.getDrawable(
											R.drawable.actionbar_background_color_green));
		}

		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.un_logo));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		pManager = cont.getPackageManager();

		// The same preference file is reopened in onPostExecute to read the sort order.
		prefs = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);

		adapter = new SwipeListAdapter(cont, data);

		font_xolonium = Typeface.createFromAsset(cont.getAssets(),
				TF_PATH_XOLONIUM);

		font_digital = Typeface.createFromAsset(cont.getAssets(),
				TF_PATH_DIGITAL);

		TextView tvScanning = (TextView) findViewById(R.id.id_game_scanning_text);
		tvScanning.setTypeface(font_xolonium);

		TextView tvTitle = (TextView) findViewById(R.id.id_game_header_title);
		tvTitle.setTypeface(font_xolonium);

		TextView tvNumChildren = (TextView) findViewById(R.id.id_game_header_text_num_children);
		tvNumChildren.setTypeface(font_digital);

		TextView tvSummary = (TextView) findViewById(R.id.id_game_header_summary);
		tvSummary.setTypeface(font_xolonium);

		Button btn_uninstaller = (Button) findViewById(R.id.id_button_uninstaller);
		btn_uninstaller.setTypeface(font_xolonium);

		btn_uninstaller.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean isAtLeastOneSelected = false;

				// Sends an uninstall request for every checked row. The list is rebuilt through
				// needRefresh rather than edited here.
				for (int i = 0; i < data.size(); i++) {

					if (data.get(i).isCheckboxSelected) {
						isAtLeastOneSelected = true;
						data.get(i).uninstallPackage(cont);

					}
				}

				if (isAtLeastOneSelected)
					needRefresh = true;
				else
					Toast.makeText(cont,
							R.string.un_uninstall_toast_not_suc,
							Toast.LENGTH_LONG).show();

			}
		});

		swipeListView.setAdapter(adapter);
		mHandler.post(mscan_start_spin);
		
		tvScanning.setText(R.string.app_game_empty);
		
		// The first scan runs straight from onCreate. Later scans go through refresh.
		new ListAppTask().execute();

	}

	@Override
	public void onBackPressed() {

		this.finish();

		super.onBackPressed();
	}

	/**
	 * Runs the package scan. doInBackground must not return until every size callback has arrived,
	 * and it reports completion through the shared fields finishDoInBack, sizeCount and
	 * mInstalledAppInfo.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public class ListAppTask extends AsyncTask<Void, Void, List<InstalledAppInfo>> {

		@Override
		protected List<InstalledAppInfo> doInBackground(Void... params) {

			final List<ApplicationInfo> packages = pManager
					.getInstalledApplications(0);

			// The result list is a reused field, so entries from the last scan are removed first.
			if (!mInstalledAppInfo.isEmpty()) {
				mInstalledAppInfo.clear();
			}

			// sizeCount counts packages that are finished, whether skipped, failed or measured. Reaching
			// the total package count ends the wait loop.
			sizeCount = 0;

			for (int i = 0; i < packages.size(); i++) {

				final ApplicationInfo pack = packages.get(i);

				// Skips system apps, the "android" package, this package's own name and anything
				// without a launcher intent. Each skip still counts toward the total so the wait
				// can end.
				if (isSystemPackage(pack)
						|| pack.packageName.equals("android")
						|| pack.packageName
								.equals("com.fensator.opt")
						|| pManager
								.getLaunchIntentForPackage(pack.packageName) == null) {
					countPackage(packages.size());
					continue;
				}

				try {
					String packageName = pack.packageName;

					try {

						PackageManager pm = cont.getPackageManager();
						// getPackageSizeInfo is called through reflection. The stats come back
						// later through the observer, not as a return value.
						Method getPackageSizeInfo = pm.getClass().getMethod(
								"getPackageSizeInfo", String.class,
								IPackageStatsObserver.class);

						getPackageSizeInfo.invoke(pm, packageName,
								new IPackageStatsObserver.Stub() {
									@Override
									public void onGetStatsCompleted(
											PackageStats pStats, boolean succeed)
											throws RemoteException {

										ApplicationInfo apps;

										// Looks the package up again by the name in the stats,
										// falling back to the ApplicationInfo from the scan loop
										// if the lookup fails.
										try {
											apps = pManager
													.getApplicationInfo(
															pStats.packageName,
															0);
										} catch (PackageManager.NameNotFoundException e2) {

											apps = pack;
										}

										String appname = apps.loadLabel(
												cont.getPackageManager())
												.toString();

										Drawable appicon = null;

										// Falls back to the bundled default icon if icon loading
										// throws any Exception or Error.
										try {

											appicon = apps.loadIcon(cont
													.getPackageManager());
										} catch (Exception e1) {

											appicon = cont.getResources()
													.getDrawable(
															R.drawable.def_app_icon);
											e1.printStackTrace();
										} catch (Error e) {

											appicon = cont.getResources()
													.getDrawable(
															R.drawable.def_app_icon);
											e.printStackTrace();
										}

										// Idle days run from the modified time of the package's
										// source file to today, as computed by
										// getLastAppLaunchTimeForPackage; a package removed since
										// the scan began has no date and counts 0 days.
										Date lastLaunch = getLastAppLaunchTimeForPackage(pStats.packageName);
										long days = lastLaunch == null ? 0 : daysBetween(
												lastLaunch,
												Calendar.getInstance()
														.getTime());

										// Stays an empty string if the version lookup fails.
										String version = "";
										try {
											version = pManager
													.getPackageInfo(
															pStats.packageName,
															0).versionName;
										} catch (PackageManager.NameNotFoundException e) {
										}

										AppSize mSize = new AppSize(
												pStats.cacheSize,
												pStats.dataSize,
												pStats.codeSize);

										// From API 11, external cache, data, media and OBB sizes
										// are added in. From API 14, external code size is added
										// too. Below 11 the constructor's values stand.
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
												&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

											mSize.cacheSize = pStats.cacheSize
													+ pStats.externalCacheSize;

											mSize.dataSize = pStats.dataSize
													+ pStats.externalDataSize
													+ pStats.externalMediaSize
													+ pStats.externalObbSize;

											mSize.codeSize = pStats.codeSize;

											// Example: cache 10+2, data 100+5+0+0, code 200 give
											// 12 + 105 + 200 = 317 bytes.
											mSize.totalSize = mSize.cacheSize
													+ mSize.dataSize
													+ mSize.codeSize;

										} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

											mSize.cacheSize = pStats.cacheSize
													+ pStats.externalCacheSize;

											mSize.dataSize = pStats.dataSize
													+ pStats.externalDataSize
													+ pStats.externalMediaSize
													+ pStats.externalObbSize;

											mSize.codeSize = pStats.codeSize
													+ pStats.externalCodeSize;

											mSize.totalSize = mSize.cacheSize
													+ mSize.dataSize
													+ mSize.codeSize;

										}

										InstalledAppInfo pi = new InstalledAppInfo(
												act,
												cont,
												appname,
												pStats.packageName,
												version,
												days,
												appicon,
												mSize,
												true,
												false,
												true,
												null,
												getDaysString(days));

										synchronized (UninstallerMain.this) {
											mInstalledAppInfo.add(pi);
										}
										// The last count sets the flag. Example: 50 packages with
										// 30 skipped start the count at 30, and the 20th callback
										// brings it to 50.
										countPackage(packages.size());
									}
								});
					} catch (Exception e) {

						e.printStackTrace();
						// a failed query sends no report, so it is counted here
						countPackage(packages.size());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// wait until every size callback has arrived
			while (true) {

				if (finishDoInBack || sizeCount >= packages.size()) {
					break;

				}

				else {

					try {
						// The background thread checks every 100 ms until the last callback sets
						// the flag.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Reset so the next scan waits again.
			finishDoInBack = false;

			// Returns the shared field list itself. onPostExecute sorts it in place and copies it
			// into data.
			return mInstalledAppInfo;
		}

		/**
		 * Runs on the UI thread: sorts by the saved order (size by default), refills data, wraps
		 * the adapter for swipe and animation, then starts the panel collapse.
		 */
		@Override
		protected void onPostExecute(List<InstalledAppInfo> b) {
			data.clear();
			SharedPreferences prefs = cont.getSharedPreferences(
					"gamebooster_pref", Context.MODE_PRIVATE);

			try {
				switch (prefs.getInt(SORT_UNINSTALLER, SORT_ORDER_SIZE)) {
				case SORT_ORDER_ALPHA:
					Collections.sort(b, sAppNameComparator);
					break;
				case SORT_ORDER_IDLE:
					Collections.sort(b, sIdleComparator);
					break;
				case SORT_ORDER_SIZE:
					Collections.sort(b, sSizeComparator);
					break;
				default:
					// Leave default order
					break;
				}
			} catch (Exception e) {
			}

			data.addAll(b);

			adapter.notifyDataSetChanged();
			// The swipe wrapper is set first and the animation wrapper second, and each call
			// replaces the list's adapter.
			setSwipeDismissAdapter();
			setAnimateAdapters();

			mHandler.post(mStopTextScan);

		}
	}

	/**
	 * Written by the last size callback and read by the polling loop in doInBackground.
	 */
	public volatile boolean finishDoInBack = false;
	volatile int sizeCount = 0;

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
	 * Filled by the observer callbacks during a scan and cleared at the start of each one.
	 */
	List<InstalledAppInfo> mInstalledAppInfo = new ArrayList<InstalledAppInfo>();
	int scanTextIndex = 0;

	private boolean isSystemPackage(ApplicationInfo pInfo) {

		// True when the FLAG_SYSTEM bit is set in the flags.
		return ((pInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	public int convertDpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Scales by density relative to 160 dpi and truncates. At 320 dpi, 8 dp gives 8 × 2.0 = 16
		// px.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	/**
	 * Runs on every pass of the main looper while the activity is resumed. When a refresh is
	 * flagged, it updates the header count and calls refresh.
	 */
	private Runnable mUpdateTextNum = new Runnable() {

		@Override
		public void run() {

			if (needRefresh) {
				TextView tvNumChildren = (TextView) act
						.findViewById(R.id.id_game_header_text_num_children);
				tvNumChildren.setText(Integer.toString(data.size()));
				refresh();
			}

			// Reposts itself with no delay, so it loops until onPause removes it.
			mHandler.post(this);
		}
	};

	/**
	 * Ends a scan: sets the text, shows the new count, stops the spinner, and begins the collapse
	 * 400 ms later. The panel is fully hidden about 700 ms after this runs.
	 */
	private Runnable mStopTextScan = new Runnable() {
		@Override
		public void run() {

			try {
				TextView tvScanning = (TextView) act
						.findViewById(R.id.id_game_scanning_text);
				tvScanning.setText(R.string.app_game_empty);

				// update number:

				TextView tvNumChildren = (TextView) act
						.findViewById(R.id.id_game_header_text_num_children);
				tvNumChildren.setText(Integer.toString(data.size()));

				mHandler.post(mscan_stop_spin);

				mHandler.postDelayed(mUpdateHideScan1, 400);

				mHandler.removeCallbacks(mStopTextScan);
			} catch (Exception e) {
			}
		}
	};

	// get days

	public String getDaysString(long days) {

		// Picks a unit by range. 3 gives 3 days, 10 gives 1 week, 20 gives 20/7 = 2 weeks, 45
		// gives 1 month, 100 gives 100/30 = 3 months.
		String toRet = cont.getResources().getString(R.string.un_app_idle)
				+ " ";

		if (days >= 7 && days < 14) {
			toRet = toRet + "1" + " " + cont.getResources().getString(R.string.week);// week
		}

		else if (days >= 14 && days < 31) {
			toRet = toRet
					+ Long.toString(days / 7)
					+ " "
					+ cont.getResources().getString(R.string.weeks);// weeks
		}

		else if (days >= 31 && days < 62) {
			toRet = toRet + "1" + " "
					+ cont.getResources().getString(R.string.month);// month
		}

		else if (days >= 62) {
			toRet = toRet + Long.toString(days / 30) + " "
					+ cont.getResources().getString(R.string.months);// months
		}

		else {
			toRet = toRet + Long.toString(days) + " "
					+ cont.getResources().getString(R.string.days);// days

		}

		return toRet;

	}

	/**
	 * Returns the modified time of the package's public source file, or null if the package is not
	 * found.
	 */
	public Date getLastAppLaunchTimeForPackage(String packageName) {

		ApplicationInfo appInfo = null;
		Date sAppLastLaunch = null;

		try {
			appInfo = pManager.getApplicationInfo(packageName, 0);
			File sAppFileSrc = new File(appInfo.publicSourceDir);
			sAppLastLaunch = new Date(sAppFileSrc.lastModified());

		} catch (PackageManager.NameNotFoundException e) {

		}

		return sAppLastLaunch;
	}

	/**
	 * Truncates a date to midnight in the default time zone so only the calendar day is compared.
	 */
	public static Calendar getDatePart(Date date) {
		Calendar cal = Calendar.getInstance(); // get calendar instance
		cal.setTime(date); // set cal to date
		cal.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
		cal.set(Calendar.MINUTE, 0); // set minute in hour
		cal.set(Calendar.SECOND, 0); // set second in minute
		cal.set(Calendar.MILLISECOND, 0); // set millis in second

		return cal; // return the date part
	}

	/**
	 * Counts whole days by stepping the start date forward one day at a time. A start on or after
	 * the stop date gives 0.
	 */
	public static long daysBetween(Date start, Date stop) {
		Calendar sDate = getDatePart(start);
		Calendar eDate = getDatePart(stop);

		long daysBetween = 0;
		while (sDate.before(eDate)) {
			sDate.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}
		return daysBetween;
	}

	/**
	 * Consumes the back key here by returning true without calling super, after starting
	 * ServiceIdleApps and finishing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ServiceIdleApps.startIdle(cont);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Divides by 1024 up to three times and keeps one decimal place. 1536 gives "1.5 KB" and 5
	 * gives "5.0 B". A negative size gets no suffix.
	 */
	public static String formatSize(long size) {
		String suffix = null;

		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(1);
		df.setMaximumFractionDigits(1);

		double d_size = size;

		if (d_size >= 0 && d_size < 1024) {
			suffix = " B";
		} else if (d_size >= 1024) {
			suffix = " KB";
			d_size /= 1024;
			if (d_size >= 1024) {
				suffix = " MB";
				d_size /= 1024;
			}
			if (d_size >= 1024) {
				suffix = " GB";
				d_size /= 1024;
			}
		}

		StringBuilder resultBuffer = new StringBuilder(df.format(d_size));

		if (suffix != null)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}

}

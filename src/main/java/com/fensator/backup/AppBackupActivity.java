/*
 * Scans external storage for APK archives, reads each archive's label, icon and version and checks
 * whether its package is installed, then lists the results in a sticky-header list. A static
 * AsyncTaskUILoader does the work off the UI thread: fillAllApkData walks every directory with
 * findApks, builds one entry per archive, and the loader sorts them and builds the adapter. UI
 * changes go back through the shared mHandler as chained runnables: attach the adapter, stop the
 * spinner, then collapse the scanning panel in four steps. Nearly all state is static (act, cont,
 * the lists, the adapter), so onCreate must assign it before any loader or runnable runs. A
 * one-second polling runnable, active between onResume and onPause, rescans whenever needRefresh
 * is set.
 */
package com.fensator.backup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fensator.opt.R;
import com.progresswheel.ProgressWheel;

import java.io.File;
import java.io.FileFilter;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AppBackupActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener,
		StickyListHeadersListView.OnHeaderClickListener,
		StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {

	static Activity act;
	private static AppBackupAdapter mAdapter;
	final static String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	
	private static List<InstalledAppInfo> mAllApkInfo = new ArrayList<InstalledAppInfo>();
	public static boolean needRefresh = false;
	/**
	 * Orders entries by appName using the default locale's Collator, so accented and mixed-case
	 * names sort the way the user's language expects rather than by raw char codes.
	 */
	private static final Comparator<Object> sAppNameComparator = new Comparator<Object>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(Object first, Object second) {
			InstalledAppInfo insApp1 = (InstalledAppInfo) first;
			InstalledAppInfo insApp2 = (InstalledAppInfo) second;
			return collator.compare(insApp1.appName, insApp2.appName);
		}
	};
	/**
	 * Returns -1 when only the first entry is not installed, 1 when only the second is not, and 0
	 * otherwise. Not-installed archives therefore come first. Because Collections.sort is stable
	 * and the name sort runs first, names stay alphabetical inside each group, e.g. [B installed,
	 * A not, C not] becomes [A, C, B].
	 */
	private static final Comparator<Object> sInstallComparator = new Comparator<Object>() {
		@Override
		public int compare(Object first, Object second) {
			int comp = 0;
			InstalledAppInfo insApp1 = (InstalledAppInfo) first;
			InstalledAppInfo insApp2 = (InstalledAppInfo) second;
			if ((!insApp1.isInstalled) || (!insApp2.isInstalled)) {
				if ((insApp1.isInstalled) && (!insApp2.isInstalled)) {
					comp = 1;
				} else if ((!insApp1.isInstalled) && (insApp2.isInstalled)) {
					comp = -1;
				}
			}
			return comp;
		}
	};
	static List<String> apkPathList = new ArrayList<String>();
	static List<String> dirPaths = new ArrayList<String>();
	static Context cont = null;
	static List<InstalledAppInfo> allApkInfo = new ArrayList<InstalledAppInfo>();
	static ProgressWheel pw_scanning = null;
	static Handler mHandler = new Handler();
	/**
	 * Runs 400 ms after the loader finishes: stops the spinner now and starts the panel collapse
	 * 400 ms later.
	 */
	private static Runnable mStopTextScan = new Runnable() {
		@Override
		public void run() {
			try {
				mHandler.post(mscan_stop_spin);
				mHandler.postDelayed(mUpdateHideScan1, 400);
				mHandler.removeCallbacks(mStopTextScan);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Panel height measured on the first collapse; every later collapse scales from it, and
	 * mUpdateUnhideScan restores it when a rescan begins.
	 */
	static int initialScanHeight = 0;

	/**
	 * Only restarts the wheel when it is idle, so a rescan that begins mid-spin does not reset the
	 * animation.
	 */
	private static Runnable mscan_start_spin = new Runnable() {
		@Override
		public void run() {
			try {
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


	PackageManager pManager = null;
	Typeface font_xolonium = null;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
		setContentView(R.layout.bk_app_install_activity);
		cont = this;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getSupportActionBar().setBackgroundDrawable(
					getResources()
							.getDrawable(
									R.drawable.actionbar_background_color_green));
		}
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setLogo(
				getResources().getDrawable(R.drawable.backup_logo));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		stickyList = ((StickyListHeadersListView) findViewById(R.id.in_list));
		pw_scanning = (ProgressWheel) findViewById(R.id.id_installer_progresswheel_scanning);
		act = this;
		cont = this;
		pManager = cont.getPackageManager();

		stickyList.setOnItemClickListener(this);
		stickyList.setOnHeaderClickListener(this);
		stickyList.setOnStickyHeaderOffsetChangedListener(this);
		stickyList.setEmptyView(findViewById(R.id.in_empty));
		stickyList.setDrawingListUnderStickyHeader(false);
		stickyList.setAreHeadersSticky(true);
		
		Button btn_cleaner = (Button) findViewById(R.id.id_button_cleaner);
		font_xolonium = Typeface.createFromAsset(cont.getAssets(), TF_PATH_XOLONIUM);
		btn_cleaner.setTypeface(font_xolonium);
		TextView scanText = (TextView) findViewById(R.id.id_installer_scanning_text);
		scanText.setTypeface(font_xolonium);
		// Calls cleanApk on every checked entry and then sets needRefresh, so mUpdateUI rescans
		// within about a second. The toast depends only on whether at least one entry was checked.
		btn_cleaner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean selected = false;
				for (int i = 0; i < allApkInfo.size(); i++) {
					if (allApkInfo.get(i).isCheckboxSelected) {
						selected = true;
						allApkInfo.get(i).cleanApk();
					}
				}
				if (selected) {
					AppBackupActivity.needRefresh = true;
					Toast.makeText(cont, R.string.bk_install_toast_suc_clean,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(cont, R.string.bk_install_toast_not_suc,
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		try {
			new AsyncTaskUILoader()
					.execute(new Boolean[] {Boolean.valueOf(true) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// Back closes with the slide-down animation. Every other key returns false without
		// reaching super, so it is reported as unhandled.
		if (keycode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the polling loop while the screen is not visible. onResume posts it again, which
		// also runs an immediate needRefresh check.
		mHandler.removeCallbacks(mUpdateUI);
	}

	@Override
	public void onResume() {
		mHandler.post(mUpdateUI);
		super.onResume();
	}

	/**
	 * Self-rescheduling poll: every 1000 ms it runs refresh if needRefresh is set. The reschedule
	 * sits inside the try, so an exception thrown by refresh's caller path before it would end the
	 * loop.
	 */
	private Runnable mUpdateUI = new Runnable() {
		@Override
		public void run() {
			try {
				if (needRefresh) {
					AppBackupActivity.refresh();
				}
				mHandler.postDelayed(mUpdateUI, 1000);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Clears needRefresh first, so a flag set during the new scan triggers another one. It then
	 * empties the current adapter, reopens the scanning panel and starts a fresh loader.
	 */
	public static void refresh() {
		try {
			needRefresh = false;
			if (mAdapter != null) {
				mAdapter.clear();
			}
			mHandler.post(mUpdateUnhideScan);
			try {
				new AsyncTaskUILoader()
						.execute(new Boolean[] { Boolean.valueOf(true) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	int scanTextIndex = 0;
	private static StickyListHeadersListView stickyList;

	private static class AsyncTaskUILoader extends
			AsyncTask<Boolean, String, Boolean> {
		private AsyncTaskUILoader() {
		}

		@Override
		protected void onPreExecute() {
			((TextView) act.findViewById(R.id.id_installer_scanning_text))
					.setText(R.string.apk_empty);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Boolean[] params) {
			try {
				mHandler.post(mscan_start_spin);
				fillAllApkData();
				allApkInfo.clear();
				allApkInfo.addAll(mAllApkInfo);
				try {
					Collections.sort(allApkInfo, sAppNameComparator);
				} catch (Exception e) {
				}
				try {
					Collections.sort(allApkInfo, sInstallComparator);
				} catch (Exception e) {
				}

				mAdapter = new AppBackupAdapter(cont, allApkInfo, mHandler);
				mHandler.post(mset_list);
			} catch (Exception ex) {
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mHandler.postDelayed(mStopTextScan, 400);
			try {
				cancel(result);
			} catch (Exception e) {
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Reverses the collapse: restores the panel to initialScanHeight, makes it visible and resets
	 * its text before a rescan.
	 */
	private static Runnable mUpdateUnhideScan = new Runnable() {
		@Override
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act
						.findViewById(R.id.id_installer_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				relParam.height = initialScanHeight;
				linScan.setLayoutParams(relParam);
				linScan.setVisibility(View.VISIBLE);
				((TextView) act.findViewById(R.id.id_installer_scanning_text))
						.setText(R.string.apk_empty);
				mHandler.removeCallbacks(mUpdateUnhideScan);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * First of four collapse steps, 100 ms apart, each built from initialScanHeight with integer
	 * division. For a 200 px panel the steps are 150, 100, 50 and 0; for 201 px they are 150, 100,
	 * 50 and 0, because 603/4 = 150 and 201/4 = 50.
	 */
	private static Runnable mUpdateHideScan1 = new Runnable() {
		@Override
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act
						.findViewById(R.id.id_installer_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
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
		@Override
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act
						.findViewById(R.id.id_installer_scanning_lin_layout);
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
		@Override
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act
						.findViewById(R.id.id_installer_scanning_lin_layout);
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
	/**
	 * Final step: zero height and GONE. If the scan found no archives, the empty view switches to
	 * the no-APK message.
	 */
	private static Runnable mUpdateHideScan4 = new Runnable() {
		@Override
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act
						.findViewById(R.id.id_installer_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				relParam.height = 0;
				linScan.setLayoutParams(relParam);
				linScan.setVisibility(View.GONE);
				if (mAllApkInfo.size() <= 0) {
					((TextView) act.findViewById(R.id.in_empty))
							.setText(R.string.apk_empty_null);
				}
				mHandler.removeCallbacks(mUpdateHideScan4);
			} catch (Exception e) {
			}
		}
	};
	private static Runnable mscan_stop_spin = new Runnable() {
		@Override
		public void run() {
			try {
				pw_scanning.stopSpinning();
				pw_scanning.resetCount();
			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception e2) {
				}
			}
			try {
				mHandler.removeCallbacks(mscan_stop_spin);
			} catch (Exception e2) {
			}
		}
	};

	/**
	 * Attaches the adapter that doInBackground built, and notifies it, on the handler's thread.
	 */
	private static Runnable mset_list = new Runnable() {
		@Override
		public void run() {
			try {
				stickyList.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception e2) {
				}
			}
			try {
				mHandler.removeCallbacks(mset_list);
			} catch (Exception e2) {
			}
		}
	};


	
	/**
	 * Always clears mAllApkInfo first, so a scan that finds nothing leaves the list empty and
	 * returns false. Each archive is handled in its own try: one that cannot be parsed, or whose
	 * archive info comes back null, is skipped without stopping the loop. The loop is followed by
	 * a two-second sleep on the calling thread, which delays the list from appearing.
	 */
	public static boolean fillAllApkData() {
		List<String> apkPaths = findApks();
		if (!mAllApkInfo.isEmpty()) {
			mAllApkInfo.clear();
		}
		if (apkPaths.isEmpty()) {
			return false;
		} else {
			try {
				for (int i = 0; i < apkPaths.size(); i++) {
					try {
						PackageManager pm = cont.getPackageManager();
						PackageInfo pi = pm.getPackageArchiveInfo(apkPaths.get(i), 0);
						// point the application info at the archive so its icon and label can be loaded
						pi.applicationInfo.sourceDir = apkPaths.get(i);
						pi.applicationInfo.publicSourceDir = apkPaths.get(i);
						Drawable apkIcon = pi.applicationInfo.loadIcon(pm);
						String appName = (String) pi.applicationInfo.loadLabel(pm);
						// The file length is split into three equal AppSize parts by integer
						// division. For example, 1000 bytes gives 333, 333 and 333, so the
						// remainder is dropped.
						long size = new File(apkPaths.get(i)).length();
						InstalledAppInfo pai = new InstalledAppInfo(act, cont, appName, apkPaths.get(i), pi.versionName, 0,
								apkIcon, new AppSize(size / 3, size / 3, size / 3), isInstalled(pi.packageName), false,
								false, null, getLastModifiedDate(apkPaths.get(i)));
						mAllApkInfo.add(pai);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	/**
	 * Any package the PackageManager can resolve by name counts as installed.
	 * NameNotFoundException means not installed.
	 */
	private static boolean isInstalled(String packageName) {
		PackageManager pm = cont.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
	/**
	 * Returns text such as "Time: 03-14-2020 09:05:00" in the default locale, or "-" if formatting
	 * throws.
	 */
	private static String getLastModifiedDate(String path) {
		String s = "-";
		try {
			File file = new File(path);
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss",
					Locale.getDefault());
			s = "Time: " + sdf.format(file.lastModified());
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Clears both static lists on every call. The returned list is apkPathList itself, not a copy.
	 */
	private static List<String> findApks() {
		apkPathList.clear();
		dirPaths.clear();
		// the storage root is scanned too, not only the folders under it
		dirPaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		getAllDirsOfDir(Environment.getExternalStorageDirectory());
		scanAllFilesForApk();
		return apkPathList;
	}

	private static void scanAllFilesForApk() {
		for (String dir : dirPaths) {
			getListOfApks(dir);
		}
	}

	/**
	 * Accepts only files directly inside path whose text after the last dot is exactly "apk". The
	 * match is case-sensitive, so "game.APK" is skipped. Subfolders are covered because dirPaths
	 * already lists each one separately.
	 */
	private static void getListOfApks(String path) {
		File files = new File(path);
		FileFilter filter = new FileFilter() {
			private final List<String> exts = Arrays
					.asList(new String[] { "apk" }); // accepted extensions
			@Override
			public boolean accept(File pathname) {
				String path = pathname.getPath();
				String ext = path.substring(path.lastIndexOf(".") + 1);
				return exts.contains(ext);
			}
		};
		File[] filesFound = files.listFiles(filter);
		if (filesFound != null && filesFound.length > 0) {
			for (File file : filesFound) {
				apkPathList.add(file.getAbsolutePath());
			}
		}
	}

	/**
	 * Depth-first walk that appends each directory before descending into it. listFiles returns
	 * null for unreadable directories, which are simply skipped.
	 */
	private static void getAllDirsOfDir(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (null != file) {
					if (file.isDirectory()) {
						dirPaths.add(file.getAbsolutePath());
						getAllDirsOfDir(file);
					}
				}
			}
		}
	}

	/**
	 * Square icons are returned unchanged. Non-square ones are scaled to 56x56 without filtering.
	 * If the drawable is not a BitmapDrawable, the cast fails and the original is returned.
	 */
	private Drawable resize(Drawable image) {
		Bitmap icon = drawableToBitmap(image);
		if (icon.getWidth() != icon.getHeight()) {
			try {
				Bitmap bitmapOrig = ((BitmapDrawable) image).getBitmap();
				Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmapOrig, 56,
						56, false);
				image = new BitmapDrawable(getResources(), bitmapResized);
			} catch (Exception e) {
			}
		}
		return image;
	}

	/**
	 * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn onto a new ARGB_8888
	 * bitmap of its intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Header clicks, header offset changes and item clicks are registered in onCreate, but these
	 * handlers do nothing.
	 */
	@Override
	public void onHeaderClick(
			StickyListHeadersListView l, View header,
			int itemPosition, long headerId, boolean currentlySticky) {
	}

	@Override
	public void onStickyHeaderOffsetChanged(
			StickyListHeadersListView l,
			View header, int offset) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}

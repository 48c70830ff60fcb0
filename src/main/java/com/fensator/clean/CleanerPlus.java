/*
 * Presents a two-section list of privacy items (app cache, clipboard, browser and app search
 * history, call log, SMS, plus installed apps named in a resource array), measures the total app
 * cache size and cleans whatever the user ticks. onCreate builds the views and starts
 * AsyncTaskUILoader. Its background step runs fillItems, builds a CleanAdapter over the static
 * mPrivacyItems and mHeaderIndices lists, and blocks in setCacheSize until one report per other
 * installed package has been counted; mset_list then attaches the list on the UI thread. After the
 * task, a chain of Runnables on mHandler stops the progress wheel and shrinks the scanning panel
 * to nothing in four steps. A clean sets the static needRefresh flag, which mUpdateUI polls once a
 * second while the activity is resumed and answers by reopening the panel and running the loader
 * again. Static helpers format byte and megabyte counts, keep a running cleaned total in shared
 * preferences and count calendar days.
 */
package com.fensator.clean;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fensator.opt.R;
import com.progresswheel.ProgressWheel;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CleanerPlus extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener, StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {

	public static final int SORT_ORDER_ALPHA = 1;
	public static final int SORT_ORDER_IDLE = 2;
	public static final int SORT_ORDER_SIZE = 3;
	public static final String SORT_UNINSTALLER = "sortuninstall";
	/**
	 * Preference key, in the "gamebooster_pref" file, of the running byte total read by
	 * getTotalCleaned and raised by addnSaveTotalCleaned.
	 */
	public static final String TOTAL_CLEANED = "Cleanerplus_tclean";

	/**
	 * Static, so it holds the sliding menu of the most recently created CleanerPlus;
	 * onOptionsItemSelected and onKeyDown toggle it.
	 */
	public static SlidingMenu menu;

	// Vars for data
	private static List<CleanItem> mPrivacyItems = new ArrayList<CleanItem>();
	/**
	 * Positions in mPrivacyItems where a section header starts: fillItems puts 0 first, then the
	 * list size when the specific items begin, e.g. 5 after cache, clipboard, two browser items
	 * and Play. Both lists are cleared and refilled in place on every scan, and the clean button
	 * and setCacheSize rely on the cache item at index 0 and the clipboard item at index 1.
	 */
	private static List<Integer> mHeaderIndices = new ArrayList<Integer>();
	/**
	 * Static, so a height measured once by mUpdateHideScan1 is reused by mUpdateUnhideScan on
	 * later scans, even in a new activity instance; 0 means not yet measured.
	 */
	static int initialScanHeight = 0; // Store initial size of scan
										// progress, calculated once at animation

	public static boolean needRefresh = false;
	/**
	 * Replaced by each background load; null until the first load reaches that point, which
	 * refresh checks before clearing it.
	 */
	private CleanAdapter mAdapter;

	private StickyListHeadersListView stickyList;

	/**
	 * Re-posts itself every 1000 ms, so a clean made with the button triggers one rescan within
	 * about a second; onResume starts the chain and onPause removes it.
	 */
	private Runnable mUpdateUI = new Runnable() {
		public void run() {
			try {

				if (needRefresh) {
					refresh();
				}

				mHandler.postDelayed(mUpdateUI, 1000);
			} catch (Exception e) {

			}
		}
	};
	/**
	 * This activity, set in onCreate; used as the Context for items, toasts and package queries,
	 * including from the background thread.
	 */
	Context cont = null;
	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	List<CharSequence> fileNames = new ArrayList<CharSequence>();
	/**
	 * Error messages from fillItems and resize, separated by a marker; nothing here resets it, so
	 * each file written by fillItems holds every message gathered by this instance so far.
	 */
	String exc = "";
	/**
	 * Counted by countReport in the current setCacheSize pass; with totalcache and finishDoInBack
	 * it is reset at the start of each pass.
	 */
	private int stubCallNo = 0;
	protected long totalcache = 0;
	/**
	 * Volatile because countReport sets it on callback threads while setCacheSize polls it on
	 * another thread.
	 */
	protected volatile boolean finishDoInBack = false;
	ProgressWheel pw_scanning = null;
	/**
	 * Built during construction on the main thread, so every Runnable posted here runs on the UI
	 * thread, including those posted from doInBackground.
	 */
	Handler mHandler = new Handler();

	@Override
	public void onPause() {

		super.onPause();
		// Stops the once-a-second refresh polling while the activity is not in front.
		mHandler.removeCallbacks(mUpdateUI);

	}

	@Override
	public void onResume() {
		// Runs mUpdateUI at once and so restarts its polling chain.
		mHandler.post(mUpdateUI);

		super.onResume();
	}

	private void refresh() {
		try {
			// Cleared first so the next poll of mUpdateUI does not start a second loader while
			// this one runs.
			needRefresh = false;

			if (mAdapter != null) {
				mAdapter.clear();
			}

			// Reopens the scanning panel at the previously measured height; the loader's
			// onPreExecute then hides the list.
			mHandler.post(mUpdateUnhideScan);

			try {
				// start asyncTask
				new AsyncTaskUILoader().execute();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.cl_privacy_activity);

		cont = this;

		// Item clicks, header clicks and sticky offset changes are routed to this activity, whose
		// handlers do nothing.
		stickyList = (StickyListHeadersListView) findViewById(R.id.list);

		stickyList.setOnItemClickListener(this);
		stickyList.setOnHeaderClickListener(this);
		stickyList.setOnStickyHeaderOffsetChangedListener(this);

		stickyList.setEmptyView(findViewById(R.id.empty));
		stickyList.setDrawingListUnderStickyHeader(false);
		stickyList.setAreHeadersSticky(true);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(
							R.drawable.actionbar_background_color_green));

		}
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setLogo(
				getResources().getDrawable(R.drawable.cl_logo));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The menu is attached over the whole window and filled with a MenuListFragment in the
		// menu_frame container.
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.cl_menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new MenuListFragment()).commit();

		Button btn_privacy_clean = (Button) findViewById(R.id.id_button_privacy_clean);

		// The font from assets is applied to the clean button and the scanning text.
		font_xolonium = Typeface.createFromAsset(getAssets(),
				TF_PATH_XOLONIUM);

		btn_privacy_clean.setTypeface(font_xolonium);
		TextView tv = (TextView) findViewById(R.id.id_privacy_scanning_text);
		tv.setTypeface(font_xolonium);

		pw_scanning = (ProgressWheel) findViewById(R.id.id_privacy_progresswheel_scanning);

		btn_privacy_clean.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				boolean anySelected = false;
				boolean cacheSelected = false;
				String cacheSize = "";

				// Item 0 is the cache entry that fillItems always adds first; its flag and summary
				// are captured here because the loop below clears every flag and cleans the items.
				if (mPrivacyItems.get(0).isCheckboxSelected) {
					cacheSelected = true;

					cacheSize = mPrivacyItems.get(0).summary;

				}

				// Cleans each ticked item and unticks every item, ticked or not, so the list comes
				// back with nothing selected.
				for (CleanItem pi : mPrivacyItems) {

					if (pi.isCheckboxSelected) {
						pi.Clean();

						anySelected = true;
					}

					pi.isCheckboxSelected = false;

				}

				// mUpdateUI picks up needRefresh within about a second and reloads the list; when
				// the cache was ticked, the toast starts with the size shown before cleaning, e.g.
				// "12.5 MB of ...".
				if (anySelected) {
					needRefresh = true;

					if (cacheSelected) {
						Toast.makeText(
								cont,
								cacheSize + " of "
										+ getString(R.string.privacy_toast_cleaned),
								Toast.LENGTH_LONG).show();
					} else {

						Toast.makeText(cont,
								R.string.privacy_toast_cleaned,
								Toast.LENGTH_LONG).show();

					}
				} else {

					Toast.makeText(cont,
							R.string.privacy_toast_select_something,
							Toast.LENGTH_LONG).show();

				}
			}
		});

		try {

			// The first scan starts as soon as the views are ready; later scans come from refresh.
			new AsyncTaskUILoader().execute();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// start filling of items
	private void fillItems() {
		// Runs on the loader's background thread. Builds the general section (cache, clipboard,
		// browser history and searches, Play searches, and below Jelly Bean Maps and Gmail), then
		// the specific section (call log, SMS, YouTube if installed, Google search, and array
		// entries whose package is installed).
		Resources r = cont.getResources();

		// Clear privacy items
		mPrivacyItems.clear();
		mHeaderIndices.clear();

		// Header Cell
		mHeaderIndices.add(0);

		// Normal Privacy Cell - Cache
		CleanItem cac = new CleanItem(r.getString(R.string.privacy_cache),
				cont, this, "", "", 0, r.getDrawable(R.drawable.def_app_icon),
				true, true, true, 11, false,
				null, null, null);

		// Added first so it sits at index 0; its summary stays empty until setCacheSize fills in
		// the measured size.
		mPrivacyItems.add(cac);

		// Normal Privacy Cell - Clipboard
		CleanItem clip = new CleanItem(
				r.getString(R.string.privacy_clipboard), cont, this,
				CleanItem.getClipboard(cont), "", 0,
				r.getDrawable(R.drawable.icon_clipboard), true, true, true,
				12, false, null, null, null);

		mPrivacyItems.add(clip);

		// Normal Privacy Cell - Browser History

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) { // below API 18

			// Below API 18 the history and search items target the stock browser package; from API
			// 18 they target Chrome.
			CleanItem pib = new CleanItem(
					r.getString(R.string.privacy_browser_history),
					cont,
					this,
					r.getString(R.string.privacy_browser_history_summary),
					"com.android.browser",
					0,
					r.getDrawable(R.drawable.icon_default_browser), true,
					true, true, 1, false,
					null, null, null);

			// The query sets numPrivacy; the item is kept only when it found at least one entry.
			pib.getBrowserHistory();

			if (pib.numPrivacy > 0) {

				mPrivacyItems.add(pib);
			}

			// Normal Privacy Cell - Browser Search

			CleanItem pis = new CleanItem(
					r.getString(R.string.privacy_browser_search), cont, this,
					r.getString(R.string.privacy_search_summary),
					"com.android.browser",
					0,
					r.getDrawable(R.drawable.icon_default_browser), true,
					true, true, 2, false, null,
					null, null);

			pis.getBrowserSearch();

			if (pis.numPrivacy > 0) {

				mPrivacyItems.add(pis);
			}
		} else {

			// Normal Privacy Cell - Browser History - API 18 and above
			CleanItem pib = new CleanItem(
					r.getString(R.string.privacy_browser_history),
					cont,
					this,
					r.getString(R.string.privacy_browser_history_summary),
					"com.android.chrome",
					0, r.getDrawable(R.drawable.icon_chrome), true, true, true,
					1, false, null, null, null);

			pib.getBrowserHistory();

			if (pib.numPrivacy > 0) {

				mPrivacyItems.add(pib);
			}

			// Normal Privacy Cell - Browser Search - API 18 and above

			CleanItem pis = new CleanItem(
					r.getString(R.string.privacy_browser_search),
					cont,
					this,
					r.getString(R.string.privacy_search_terms_summary),
					"com.android.chrome", 0, r.getDrawable(R.drawable.icon_chrome),
					true, true, true, 2, false,
					null, null, null);

			pis.getBrowserSearch();

			if (pis.numPrivacy > 0) {

				mPrivacyItems.add(pis);
			}

		}

		CleanItem pigp = new CleanItem(
				r.getString(R.string.privacy_google_play), cont, this,
				r.getString(R.string.privacy_search_summary),
				"com.android.vending", 0,
				r.getDrawable(R.drawable.icon_play_store), true, true, true,
				3, false, null, null, null);

		// Both the Play search query and the browser search query run on this item before
		// numPrivacy is checked.
		pigp.getGooglePlaySearch();
		pigp.getBrowserSearch();

		if (pigp.numPrivacy > 0) {

			mPrivacyItems.add(pigp);
		}

		// Normal Privacy Cell - Map
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // should appear below Jellybean

			// Maps and Gmail are added below Jelly Bean without any count check.
			mPrivacyItems
					.add(new CleanItem(r.getString(R.string.privacy_map), cont,
							this, r.getString(R.string.privacy_map_summary),
							"com.google.android.maps", 0, r
									.getDrawable(R.drawable.icon_maps), true,
							true, true, 4, false, null, null, null));

			// Normal Privacy Cell - Gmail

			mPrivacyItems
					.add(new CleanItem(r.getString(R.string.privacy_gmail_search), cont, this,
							r.getString(R.string.privacy_search_terms_summary),
							"com.google.android.gmail", 0,
							r.getDrawable(R.drawable.icon_gmail), true, true,
							true, 5, false, null, null, null));

		}

		PackageManager pm = cont.getPackageManager();

		// Add Specific Header
		mHeaderIndices.add(mPrivacyItems.size());

		// Specific Privacy Cell - Call Log
		mPrivacyItems.add(new CleanItem(r.getString(R.string.privacy_call_log),
				cont, this, r.getString(R.string.privacy_call_log_summary), "",
				3, r.getDrawable(R.drawable.icon_calls),
				false, false, true, 8, false,
				null, null, null));

		// Specific Privacy Cell - SMS

		mPrivacyItems.add(new CleanItem(r.getString(R.string.privacy_sms), cont,
				this, r.getString(R.string.privacy_sms_summary), "",
				3, r.getDrawable(R.drawable.icon_sms),
				false, false, true, 9, false, null,
				null, null));

		// Specific Privacy Cell - Youtube
		if (isPackageExisted("com.google.android.youtube")) {

			// Default icon first, replaced by YouTube's own icon when the package manager can load
			// it.
			Drawable icyou = r.getDrawable(R.drawable.def_app_icon);

			try {
				icyou = pm.getApplicationIcon("com.google.android.youtube");
			} catch (PackageManager.NameNotFoundException e2) {

				icyou = r.getDrawable(R.drawable.def_app_icon);
			}

			mPrivacyItems.add(new CleanItem(r.getString(R.string.privacy_youtube), cont,
					this, r.getString(R.string.privacy_search_summary),
					"com.google.android.youtube",
					3, icyou, false, false, true,
					6, false, null, null, null));
		}

		// Specific Privacy Cell - Google Search

		mPrivacyItems.add(new CleanItem(r.getString(R.string.privacy_google_search),
				cont, this, r.getString(R.string.privacy_search_summary),
				"com.android.quicksearchbox", 3,
				r.getDrawable(R.drawable.icon_google_search), false, false,
				true, 7, false, null, null, null));

		// add custom items from the privacy settings array, entries are
		// "package#title#summary"

		String[] prSettings = r
				.getStringArray(R.array.privacy_settings_list);

		// Each entry is split on '#' into package, title and summary. An installed entry with
		// fewer than three parts throws on items[1] or items[2]; the catch records the message in
		// exc and moves on, so one bad entry does not stop the rest.
		for (int i = 0; i < prSettings.length; ++i) {
			try {

				String line = prSettings[i];
				String[] items = line.split("#");

				if (isPackageExisted(items[0])) {
					Drawable ic;
					try {

						ic = pm.getApplicationIcon(items[0]);

					} catch (PackageManager.NameNotFoundException e) {

						ic = r.getDrawable(R.drawable.def_app_icon);

					}

					mPrivacyItems.add(new CleanItem(items[1], cont,
							this, items[2], items[0],
							3, ic, false,
							false, false, 0, true, null, null, null));
				}

			} catch (Exception e) {

				exc = exc + "\n\n####\n\n";
				exc = exc + e.getMessage();

				e.printStackTrace();

			}

		}

		// Writes the collected error text to ExceptionStart in the CleanDroid folder, replacing
		// the previous content.
		generateNoteOnSD("ExceptionStart", exc);

	}

	/**
	 * Collects every file path below external storage plus p; p is appended directly, so it needs
	 * a leading slash, e.g. "/Download". When storage is neither mounted nor mounted read-only the
	 * result is empty. It returns the fileNames field itself, so a later call clears and refills a
	 * list an earlier caller still holds.
	 */
	private List<CharSequence> getGeneralPrivacyLink(String p) {

		String state = Environment.getExternalStorageState();

		fileNames.clear();

		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

			getAllFilesOfDir(new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + p));
		}

		return fileNames;
	}

	/**
	 * Depth-first walk adding each non-directory's absolute path to fileNames; listFiles gives
	 * null for an unreadable directory, which is then skipped.
	 */
	private void getAllFilesOfDir(File directory) {

		File[] fList = directory.listFiles();

		if (fList != null)
			for (File file : fList) {
				if (file != null) {
					if (file.isDirectory()) {
						getAllFilesOfDir(file);
					} else {
						fileNames.add(file.getAbsolutePath());
					}
				}
			}
	}

	/**
	 * Creates the CleanDroid folder on first use; FileWriter without append truncates, so each
	 * call replaces the file. I/O failures are only printed.
	 */
	public void generateNoteOnSD(String sFileName, String sBody) {
		try {

			File root = new File(Environment.getExternalStorageDirectory(),
					"CleanDroid");
			if (!root.exists()) {
				root.mkdirs();
			}
			File gpxfile = new File(root, sFileName);
			FileWriter writer = new FileWriter(gpxfile);
			try {
				writer.append(sBody);

				writer.flush();
			} finally {
				writer.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when the package manager knows targetPackage; NameNotFoundException means not
	 * installed.
	 */
	public boolean isPackageExisted(String targetPackage) {

		PackageManager pm = cont.getPackageManager();

		boolean installed = false;

		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;

		}

		return installed;

	}

	// Scale a bitmap drawable to 50x50, keeping the original on failure
	private Drawable resize(Drawable image) {
		try {
			// The cast throws for drawables that are not bitmaps; the catch keeps the original and
			// records the message in exc. Scaling is unfiltered and ignores aspect ratio.
			Bitmap bitmapResized = Bitmap.createScaledBitmap(
					((BitmapDrawable) image).getBitmap(), 50, 50, false);
			image = new BitmapDrawable(getResources(), bitmapResized);
		} catch (Exception e) {

			exc = exc + "\n\n####\n\n";
			exc = exc + e.getMessage();

		}
		return image;
	}

	/**
	 * Runs one full scan: hides the list, fills and measures on a worker thread, then starts the
	 * closing animation. Each refresh executes a new instance.
	 */
	private class AsyncTaskUILoader extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// fillItems refills the shared list off the UI thread, so the list is hidden (a hidden
			// list is neither laid out nor touched) and the clean button disabled until mset_list
			// shows it again
			stickyList.setVisibility(View.GONE);
			findViewById(R.id.id_button_privacy_clean).setEnabled(false);

			mHandler.post(mUpdateTextScan);
			mHandler.post(mscan_start_spin);

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Fill Lists
			fillItems();

			// Initialize Adapter
			mAdapter = new CleanAdapter(cont, mPrivacyItems, mHeaderIndices,
					mHandler);

			// The size callbacks may be delivered on the UI thread, where the wait for them
			// would never end, so the cache is measured here.
			setCacheSize();

			// Posted only after setCacheSize returns, so the list and the clean button come back
			// once the cache size is known.
			mHandler.post(mset_list);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			scanTextIndex = 0;

			// mStopTextScan, 400 ms later, stops the wheel and schedules the shrink steps; the
			// 1200 ms posting of mUpdateHideScan4 still closes the panel if that chain stops
			// early.
			mHandler.postDelayed(mStopTextScan, 400);

			mHandler.postDelayed(mUpdateHideScan4, 1200);

			super.onPostExecute(result);
		}
	}

	// Update Scan Progress View
	private Runnable mUpdateUnhideScan = new Runnable() {
		// Restores the panel to initialScanHeight and shows it; before the first measurement that
		// height is 0.
		public void run() {
			try {

				LinearLayout linScan = (LinearLayout) findViewById(R.id.id_privacy_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				relParam.height = initialScanHeight;

				linScan.setLayoutParams(relParam);

				linScan.setVisibility(View.VISIBLE);

				// Each of these Runnables removes its own pending postings at the end, discarding
				// duplicates queued by other paths.
				mHandler.removeCallbacks(mUpdateUnhideScan);
			} catch (Exception e) {
			}
		}
	};

	private Runnable mUpdateTextScan = new Runnable() {
		public void run() {
			try {

				((TextView) findViewById(R.id.id_privacy_scanning_text))
						.setText(R.string.privacy_scanning_default);

				mHandler.removeCallbacks(mUpdateTextScan);
			} catch (Exception e) {
			}
		}
	};

	private Runnable mStopTextScan = new Runnable() {
		public void run() {
			try {

				((TextView) findViewById(R.id.id_privacy_scanning_text))
						.setText(R.string.cl_text_scanned);

				// The wheel stops now; the shrink begins 400 ms later.
				mHandler.post(mscan_stop_spin);
				mHandler.postDelayed(mUpdateHideScan1, 400);

				mHandler.removeCallbacks(mStopTextScan);
			} catch (Exception e) {
			}
		}
	};

	private Runnable mUpdateHideScan1 = new Runnable() {
		public void run() {

			try {

				LinearLayout linScan = (LinearLayout) findViewById(R.id.id_privacy_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// Measured only on the first run, while the panel still has its full height. With
				// 200 px measured, the steps set 150, 100, 50 and finally 0 px, 100 ms apart.
				if (initialScanHeight == 0) {
					initialScanHeight = linScan.getHeight();
				}

				// Set new height
				relParam.height = initialScanHeight * 3 / 4;
				linScan.setLayoutParams(relParam);

				mHandler.postDelayed(mUpdateHideScan2, 100);

				mHandler.removeCallbacks(mUpdateHideScan1);
			} catch (Exception e) {
			}
		}
	};

	private Runnable mUpdateHideScan2 = new Runnable() {
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) findViewById(R.id.id_privacy_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// Set new height
				relParam.height = initialScanHeight / 2;
				linScan.setLayoutParams(relParam);

				mHandler.postDelayed(mUpdateHideScan3, 100);

				mHandler.removeCallbacks(mUpdateHideScan2);
			} catch (Exception e) {
			}
		}
	};

	private Runnable mUpdateHideScan3 = new Runnable() {
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) findViewById(R.id.id_privacy_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// Set new height
				relParam.height = initialScanHeight / 4;
				linScan.setLayoutParams(relParam);

				mHandler.postDelayed(mUpdateHideScan4, 100);

				mHandler.removeCallbacks(mUpdateHideScan3);
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Final step: height 0 and GONE. It can be posted both by mUpdateHideScan3 and by
	 * onPostExecute; the removeCallbacks at its end discards whichever posting is still waiting.
	 */
	private Runnable mUpdateHideScan4 = new Runnable() {
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) findViewById(R.id.id_privacy_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// Set new height
				relParam.height = 0;
				linScan.setLayoutParams(relParam);

				linScan.setVisibility(View.GONE);

				// take text of list if nothing
				if (mPrivacyItems.size() <= 0) {
					((TextView) findViewById(R.id.empty))
							.setText(R.string.privacy_empty_null);
				}

				// if cache size not set yet, measured off the UI thread as it waits for the reports
				if (mPrivacyItems.get(0).summary.length() <= 1) {
					// The cache summary is empty until setCacheSize succeeds, and any formatted
					// size such as "0.0 B" is longer than one character, so a length of 0 or 1
					// means no measurement; it is retried on a new thread because setCacheSize
					// blocks.
					new Thread(new Runnable() {
						public void run() {
							setCacheSize();
						}
					}).start();
				}

				mHandler.removeCallbacks(mUpdateHideScan4);
			} catch (Exception e) {

			}
		}
	};

	// Current text index
	int scanTextIndex = 0;

	// Start progress wheel
	private Runnable mscan_start_spin = new Runnable() {
		public void run() {
			try {

				// The isSpinning check keeps a scan that starts while the wheel still turns from
				// resetting it mid-spin.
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

	// Stop progress wheel
	private Runnable mscan_stop_spin = new Runnable() {
		public void run() {
			try {
				pw_scanning.stopSpinning();
				pw_scanning.resetCount();
			} catch (Exception e0) {
				try {
					e0.printStackTrace();
				} catch (Exception e) {
					return;
				}
			}
			try {
				mHandler.removeCallbacks(mscan_stop_spin);
			} catch (Exception e) {
			}
		}
	};

	// Finish loading of list run in UI thread
	private Runnable mset_list = new Runnable() {
		// Attaches the adapter built in the background, shows the list and re-enables the clean
		// button that onPreExecute disabled.
		public void run() {
			try {
				// Set adapter
				stickyList.setAdapter(mAdapter);
				stickyList.setVisibility(View.VISIBLE);
				findViewById(R.id.id_button_privacy_clean).setEnabled(true);
				mAdapter.notifyDataSetChanged();
			} catch (Exception e0) {
				try {
					e0.printStackTrace();
				} catch (Exception e) {
					return;
				}
			}
			try {
				mHandler.removeCallbacks(mset_list);
			} catch (Exception e) {
			}
		}
	};

	Typeface font_xolonium = null;

	void setCacheSize() {
		// Blocks its thread until enough reports are counted, so callers run it off the UI thread
		// (doInBackground or the retry thread in mUpdateHideScan4). This app's own package is not
		// queried, hence an expected count of size minus 1: with 40 installed packages, the wait
		// ends after 39 counts.
		stubCallNo = 0;
		totalcache = 0;
		finishDoInBack = false;

		final PackageManager pManager = cont.getPackageManager();

		final List<ApplicationInfo> packages = pManager
				.getInstalledApplications(0);

		for (int i = 0; i < packages.size(); i++) {
			ApplicationInfo pack = packages.get(i);

			if (!pack.packageName.equals(cont.getPackageName()))
				try {

					String packageName = pack.packageName;
					try {
						// getPackageSizeInfo is looked up by reflection because it is not part of
						// the public PackageManager API. If lookup or invoke throws, that package
						// simply contributes no size and is counted as reported.
						Method getPackageSizeInfo = pManager.getClass()
								.getMethod("getPackageSizeInfo", String.class,
										IPackageStatsObserver.class);

						getPackageSizeInfo.invoke(pManager, packageName,
								new IPackageStatsObserver.Stub() {

									@Override
									public void onGetStatsCompleted(
											PackageStats pStats,
											boolean succeeded)
											throws RemoteException {

										// Called once per answered query; only cacheSize is used.
										countReport(pStats.cacheSize, packages.size() - 1);
									}
								});

					} catch (Exception e) {
						e.printStackTrace();
						// a failed query sends no report, so it is counted here
						countReport(0, packages.size() - 1);
					}
				} catch (Exception e1) {

					e1.printStackTrace();
				}

		}

		// wait until every package has reported its stats
		while (!finishDoInBack) {
			try {
				// Polls every 100 ms; countReport sets the flag from another thread.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		finishDoInBack = false;
		try {
			// Index 0 gets the formatted total, e.g. 3,670,016 bytes shows as "3.5 MB"; index 1
			// re-reads the clipboard text.
			mPrivacyItems.get(0).setSummary(formatSize(totalcache));
			mPrivacyItems.get(1).setSummary(CleanItem.getClipboard(cont));
			mAdapter.notifyDataSetChanged();
		} catch (Exception e0) {
			try {
				e0.printStackTrace();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Counts one package, reported or failed, adding a positive cache size to the total; the
	 * wait ends once the expected number has counted. Callbacks call this on binder threads.
	 */
	private synchronized void countReport(long cacheSize, int expected) {
		// Zero or negative sizes are counted but not summed.
		if (cacheSize > 0) {
			totalcache += cacheSize;
		}
		stubCallNo++;
		// Using >= keeps the flag set if more reports arrive than expected.
		if (stubCallNo >= expected) {
			finishDoInBack = true;
		}
	}

	Map<String, String> packBeg_summary = new HashMap<String, String>();
	boolean showRateAgain = true;

	@Override
	public void onStickyHeaderOffsetChanged(StickyListHeadersListView l,
			View header, int offset) {
	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,
			int itemPosition, long headerId, boolean currentlySticky) {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}

	/**
	 * Percentage string from end-10 to end inclusive, since nextInt(11) gives 0 to 10; end 90
	 * gives "80%" to "90%".
	 */
	String getRand(int end) {

		Random r = new Random();

		int offset = r.nextInt(11);

		return Integer.toString(end - offset) + "%";
	}

	/**
	 * Lifetime cleaned bytes; 0 when nothing has been saved yet.
	 */
	public static long getTotalCleaned(Context con) {
		return con.getSharedPreferences("gamebooster_pref",
				Context.MODE_PRIVATE).getLong(TOTAL_CLEANED, 0);
	}

	/**
	 * Takes a size already in megabytes and divides by 1024 up to PB, with one decimal in the
	 * locale's format: 512 gives "512.0MB", 2048 gives "2.0GB". No space precedes the unit, and a
	 * negative input gets no unit.
	 */
	public static String formatSizeMB(long size) {
		String suffix = null;
		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(1);
		df.setMaximumFractionDigits(1);

		double sizeD = size;

		if (sizeD >= 0 && sizeD < 1024) {
			suffix = "MB";
		} else if (sizeD >= 1024) {
			suffix = "GB";
			sizeD /= 1024;
			if (sizeD >= 1024) {
				suffix = "TB";
				sizeD /= 1024;
			}
			if (sizeD >= 1024) {
				suffix = "PB";
				sizeD /= 1024;
			}
		}

		StringBuilder resultBuffer = new StringBuilder(df.format((sizeD)));

		if (suffix != null)
			resultBuffer.append(suffix);

		return resultBuffer.toString();
	}

	/**
	 * Reads, adds and writes back the stored total; val2AddinB is in bytes and commit writes
	 * synchronously.
	 */
	public static void addnSaveTotalCleaned(Context con, long val2AddinB) {
		SharedPreferences pre = con.getSharedPreferences("gamebooster_pref",
				Context.MODE_PRIVATE);
		long newTCB = getTotalCleaned(con);

		newTCB += val2AddinB;

		pre.edit().putLong(TOTAL_CLEANED, newTCB).commit();

	}

	public static String getTotalCleanedString(Context con) {
		// Integer division gives whole megabytes before formatting, so 3,221,225,472 bytes becomes
		// 3072 and shows as "3.0GB"; anything under 1 MB shows as "0.0MB".
		return formatSizeMB(getTotalCleaned(con) / (1024 * 1024));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button toggles the sliding menu with animation.
		switch (item.getItemId()) {
		case android.R.id.home:
			menu.toggle(true);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;

	}

	int sizeCount = 0;
	private boolean mUseBackKey = true;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The first back press opens or closes the sliding menu and disarms the key. The next
		// press finishes the activity. run_exit re-arms it 3 s later.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.mUseBackKey) {
			this.mUseBackKey = false;
			menu.toggle();
			mHandler.postDelayed(run_exit, 3000);
			return false;

		} else if (keyCode == KeyEvent.KEYCODE_BACK && !this.mUseBackKey) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Same scaling as formatSizeMB but from bytes, with a space before the unit: 1536 gives "1.5
	 * KB", 5,242,880 gives "5.0 MB". There is no unit above GB, so 2048 GB shows as "2,048.0 GB".
	 */
	public static String formatSize(long size) {
		String suffix = null;
		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(1);
		df.setMaximumFractionDigits(1);

		double sizeD = size;

		if (sizeD >= 0 && sizeD < 1024) {
			suffix = " B";
		} else if (sizeD >= 1024) {
			suffix = " KB";
			sizeD /= 1024;
			if (sizeD >= 1024) {
				suffix = " MB";
				sizeD /= 1024;
			}
			if (sizeD >= 1024) {
				suffix = " GB";
				sizeD /= 1024;
			}
		}

		StringBuilder resultBuffer = new StringBuilder(df.format((sizeD)));

		if (suffix != null)
			resultBuffer.append(suffix);

		return resultBuffer.toString();
	}

	/**
	 * Posted 3 s after the first back press to re-arm the back key.
	 */
	final Runnable run_exit = new Runnable() {
		public void run() {
			mUseBackKey = true;

		}
	};

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Multiplies by densityDpi/160 and truncates: 10 dp at 240 dpi gives 15 px, 3 dp at 213 dpi
	 * gives 3 px from 3.99.
	 */
	public int convertDpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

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
	 * Steps the start's midnight forward one day at a time while it is before the end's midnight,
	 * so times of day are ignored: late on one day to early two days later gives 2. A start on or
	 * after the end gives 0, and the loop runs once per day of the span.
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

}

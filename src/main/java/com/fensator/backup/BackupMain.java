/*
 * Shows the launchable, non-system installed apps with their storage sizes and backs them up,
 * either when a row is swiped or when checked rows are confirmed with the button. onCreate builds
 * the screen and starts ListAppTask, which asks the package manager for each app's size; the
 * answers arrive on binder threads, so the task counts every package and waits until all are
 * counted. onPostExecute sorts the result by the saved preference, fills the static data list and
 * rebuilds the list adapters. It then posts a chain of handler runnables that stop the spinner and
 * collapse the scanning bar in steps. A backup or a sort change sets the static needRefresh flag,
 * which the looping mUpdateTextNum sees and answers with a fresh scan.
 */
package com.fensator.backup;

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
import com.fensator.opt.R;
import com.progresswheel.ProgressWheel;
import com.google.android.gms.ads.InterstitialAd;
import com.haarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.haarman.listviewanimations.itemmanipulation.SwipeDismissAdapter;
import com.haarman.listviewanimations.itemmanipulation.contextualundo.ContextualUndoAdapter;
import com.haarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.haarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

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

/**
 * Activity for the backup screen that also receives swipe-dismiss and undo-delete callbacks; the
 * static runnables reach views through act, so they work on whichever instance last ran onCreate.
 */
@SuppressLint("NewApi")
public class BackupMain extends SherlockFragmentActivity implements  OnDismissCallback,  
	ContextualUndoAdapter.DeleteItemCallback {
	

	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	public static final String AUTO_BACKUP = "backup_auto";
	
	
	/**
	 * Asset paths for the two typefaces loaded in onCreate.
	 */
	static final  String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	static final  String TF_PATH_DIGITAL = "fonts/digital.ttf";
	/**
	 * Set after a backup or a sort change; mUpdateTextNum checks it on the handler thread, and
	 * refresh() clears it before starting the next scan.
	 */
	public static boolean needRefresh = false;

	
	// sort order values and their preference key
	public static final int SORT_ORDER_ALPHA = 1;
	/**
	 * These values double as menu item ids in onCreateOptionsMenu and onOptionsItemSelected, so
	 * they must stay distinct from the submenu id 0 and from android.R.id.home.
	 */
	public static final int SORT_ORDER_SIZE = 2;
	/**
	 * Key in the "gamebooster_pref" preferences; onPostExecute reads it with SORT_ORDER_ALPHA as
	 * the default when nothing is stored.
	 */
	public static final String SORT_BACKUP = "sortbackup";
	
	/**
	 * Static handle set in onCreate; the static runnables below look up views through it and would
	 * fail before onCreate has run.
	 */
	static Activity act;
	public static SlidingMenu menu;
	private static ProgressWheel pw_scanning ;
	
	/**
	 * Collator uses the default locale, so names sort by language rules rather than raw character
	 * codes; every element must be an InstalledAppInfo or the casts throw.
	 */
	private static final Comparator<Object> sAppNameComparator = new Comparator<Object>() {
        private final Collator   collator = Collator.getInstance();
        
		@Override
		public int compare(Object first, Object second) {
	        InstalledAppInfo insApp1 = (InstalledAppInfo)first;
	        InstalledAppInfo insApp2 = (InstalledAppInfo)second;
	        return collator.compare(insApp1.appName,insApp2.appName);
		}
		
    };
	private static final Comparator<Object> sSizeComparator = new Comparator<Object>() {
		@Override
		public int compare(Object first, Object second) {
	        InstalledAppInfo insApp1 = (InstalledAppInfo)first;
	        InstalledAppInfo insApp2 = (InstalledAppInfo)second;
	        // Sorts largest first: totals of 5000 and 3000 give diff 2000, so it returns -1 and
	        // the 5000 app comes first. Returning the sign avoids casting a long difference to
	        // int.
	        long diff = insApp1.appSize.totalSize - insApp2.appSize.totalSize;
			return diff == 0 ? 0 : (diff > 0 ? -1 : 1);
		}
    };
	
	/**
	 * Every UI runnable is posted to this one handler, so they run one at a time on its looper
	 * thread.
	 */
	static Handler mHandler = new Handler(); 
	/**
	 * Brings the scanning bar back to the height recorded by mUpdateHideScan1 before a rescan;
	 * removeCallbacks drops any copy still queued.
	 */
	private static Runnable mUpdateUnhideScan = new Runnable() {
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				relParam.height = initialScanHeight;
				linScan.setLayoutParams(relParam);
		    	linScan.setVisibility(View.VISIBLE);
		    	TextView scanText = (TextView) act.findViewById(R.id.id_game_scanning_text);
		    	scanText.setText(R.string.app_game_empty);
		    	mHandler.removeCallbacks(mUpdateUnhideScan);
			} catch (Exception e) {
			}
		}
	};
	/**
	 * Full height of the scanning bar, captured on the first collapse and used as the base for
	 * each shrink step and for the restore.
	 */
	static int initialScanHeight = 0;
	/**
	 * First collapse step: the bar goes to three quarters of its height, and the next step is
	 * queued 100 ms later.
	 */
	private static Runnable mUpdateHideScan1 = new Runnable() {
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Measured only once, because on later scans the bar may still be mid-shrink and a
				// fresh reading could capture a reduced height.
				if(initialScanHeight == 0){
					initialScanHeight =  linScan.getHeight();
				}
				// Integer math: a 201 px bar gives 603 / 4 = 150 px here, then 100 px and 50 px in
				// the next steps.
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
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				relParam.height = initialScanHeight / 2 ;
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
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				relParam.height = initialScanHeight / 4 ;
				linScan.setLayoutParams(relParam);
				mHandler.postDelayed(mUpdateHideScan4, 100);
				mHandler.removeCallbacks(mUpdateHideScan3);
			} catch (Exception e) {
			}
		}
	};
	/**
	 * Final step: height 0 and GONE, so the list gets the space.
	 */
	private static Runnable mUpdateHideScan4 = new Runnable() {
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				relParam.height = 0;
				linScan.setLayoutParams(relParam);
		    	linScan.setVisibility(View.GONE);
		    	// Once the scan has finished with no entries, the empty view's text is swapped for
		    	// the no-apps message.
		    	if(data.size() <= 0){
		    		TextView tvEmptyView = (TextView) act.findViewById(R.id.game_empty);
		        	tvEmptyView.setText(R.string.app_game_empty_null);
		    	}
				mHandler.removeCallbacks(mUpdateHideScan4);
			} catch (Exception e) {
			}
		}
	};
	/**
	 * The isSpinning check keeps a repeated post from resetting a wheel that is already turning.
	 */
	private static Runnable mscan_start_spin = new Runnable() {
		public void run() {
			try{
				if(!pw_scanning.isSpinning){
					pw_scanning.resetCount();
					pw_scanning.spin();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			mHandler.removeCallbacks(mscan_start_spin);
		}
	};
	/**
	 * Stops the wheel and resets its count so the next scan starts from the beginning.
	 */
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

	// initialize Admob
     private InterstitialAd interstitialAd;
     
	/**
	 * Same object as act, kept as an instance field for context calls.
	 */
	Context cont ;

    
	// packages data
	PackageManager pManager;
	
	// misc 

	Typeface font_xolonium = null;

	Map<String, String> packBeg_summary = new HashMap<String, String>();

	boolean  showRateAgain = true;


	Typeface font_digital = null;

	/**
	 * Packages handled in the current scan, whether skipped, failed or reported; reset in
	 * doInBackground and raised only through countPackage.
	 */
	int sizeCount = 0;

	/**
	 * Filled by size callbacks on binder threads under a lock on this activity, then returned by
	 * the task and copied into data.
	 */
	List<InstalledAppInfo> mInstalledAppInfo = new ArrayList<InstalledAppInfo>();

	/**
	 * Volatile so the polling loop in doInBackground sees the flag set on a binder thread.
	 */
	public volatile boolean finishDoInBack = false;

	/**
	 * Counts one package, skipped, failed or reported; uses >= rather than == so the flag is
	 * still set if the count passes the total. Callbacks call this on binder threads.
	 */
	private synchronized void countPackage(int total) {
		sizeCount += 1;
		if(sizeCount >= total){
			finishDoInBack = true;
		}
	}
	
	
	/**
	 * Static list backing the adapter; it is cleared and refilled only in onPostExecute, on the
	 * main thread.
	 */
	private static List<InstalledAppInfo> data;  
	/**
	 * Removing mUpdateTextNum stops the polling loop, so no rescan starts while the screen is
	 * paused.
	 */
	@Override
	public void onPause(){
		super.onPause();
		// stop Updating with pause
		mHandler.removeCallbacks(mUpdateTextNum);
	}
	@Override
	public void onResume(){
		// Restarts the polling loop, then calls refresh() at once so a change flagged while paused
		// is handled without waiting for the first poll.
		mHandler.post(mUpdateTextNum);
		refresh();
		super.onResume();
	}
	//Code contain refreshing functions 
	private void refresh(){
			    	// Order matters: the bar is shown and the plain adapter put back, dropping the
			    	// swipe and animation wrappers that onPostExecute adds again. The flag is
			    	// cleared before the task starts so the poller does not launch a second scan.
			    	if(needRefresh){
			    		// Scanning 
						mHandler.post(mUpdateUnhideScan);
			    		swipeListView.setAdapter(adapter);
						mHandler.post(mscan_start_spin);
						needRefresh = false;
						new ListAppTask().execute();
			    	}
	}
	
	private SwipeListAdapter adapter;
	private ListView swipeListView;
	/**
	 * Undo-delete callback: removes the row from data only, with no backup and no rescan; position
	 * must be a valid index.
	 */
	@Override
	public void deleteItem(int position) {
		// sending data to remove and update the data without refresh
		data.remove(position);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Wraps the base adapter in a swing-in animation and sets it on the list, replacing whatever
	 * adapter the list held.
	 */
	private void setAnimateAdapters(){

		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(adapter);
		animAdapter.setAbsListView(swipeListView);
		swipeListView.setAdapter(animAdapter);

	}
	/**
	 * Each dismissed position is backed up with its own toast, and data is left as it is; the flag
	 * makes the poller rescan, which rebuilds the list.
	 */
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
			needRefresh = true;

			for (int position : reverseSortedPositions) {
				data.get(position).backupPackage(data.get(position).packageName);
				Toast.makeText(cont, R.string.toast_suc_backup, Toast.LENGTH_LONG).show();
			}
			mHandler.post(mUpdateTextNum);
	}
	/**
	 * nextInt(11) yields 0 to 10, so end 90 gives a string from "80%" to "90%".
	 */
	String getRand(int end){
		Random rand = new Random();
		int k = rand.nextInt(11);
		return  Integer.toString(end - k)+"%";
	}
	
    /**
     * Wraps the base adapter for swipe-to-dismiss with the front and back views named by resource
     * id, and attaches the empty view so a list with no entries shows the message.
     */
    private void setSwipeDismissAdapter() {
        SwipeDismissAdapter ada = new SwipeDismissAdapter(adapter, this);
        ada.setAbsListView(swipeListView);
        ada.setIsParentHorizontalScrollContainer(true);
        ada.setFrontViewResId(R.id.front);
        ada.setBackLTViewResId(R.id.backTextLeft);
        ada.setBackRTViewResId(R.id.backTextRight);

        ada.setMoveDirection(0);
		TextView tvEmptyView = (TextView) findViewById(R.id.game_empty);
		swipeListView.setEmptyView(tvEmptyView);
		swipeListView.setAdapter(ada);
    }

 	private SharedPreferences prefs ;

	
	/**
	 * Choosing a sort stores it at once with commit() and only flags a refresh; the new order is
	 * applied when the next scan ends.
	 */
	@Override	
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
	        menu.toggle(true);
	        return true;
		case SORT_ORDER_ALPHA:
			prefs.edit().putInt(SORT_BACKUP, SORT_ORDER_ALPHA).commit();
			needRefresh = true;
			return true;
		case SORT_ORDER_SIZE:
			prefs.edit().putInt(SORT_BACKUP, SORT_ORDER_SIZE).commit();
			needRefresh = true;
			return true;
			default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override	
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		// Submenu id 0 is distinct from the sort ids 1 and 2, so tapping the submenu itself falls
		// to the default branch.
		com.actionbarsherlock.view.SubMenu sub1 = menu.addSubMenu(0, 0, 0, R.string.sort);
		sub1.add(0, SORT_ORDER_ALPHA, 0, R.string.sortalpha);
		sub1.add(0, SORT_ORDER_SIZE, 0, R.string.sortsize);
		com.actionbarsherlock.view.MenuItem subs = sub1.getItem();
		subs.setIcon(R.drawable.menu_icon_sorting);
		subs.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	/**
	 * data must exist before the adapter is built on it, and act must be set before any static
	 * runnable is posted.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bk_game_booster_layout);
		data = new ArrayList<InstalledAppInfo>();
	    swipeListView = (ListView) findViewById(R.id.game_list);
	    pw_scanning = (ProgressWheel) findViewById(R.id.id_game_progresswheel_scanning);
	    act = this;
	    cont = this;
		// Before API 14 a drawable is set explicitly as the action bar background; newer versions
		// keep the default from the theme.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background_color_green));
		} 
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.bk_logo));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Menu init in Activity, data in Fragment
        // configure the SlidingMenu
        menu = new SlidingMenu(this);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        menu.setMenu(R.layout.bk_menu_frame);
        getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.menu_frame, new SampleListFragment())
        .commit();
        
        // Create an ad.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AD_UNIT_ID);

		// Kept for the background task and the launch-time lookup.
		pManager = cont.getPackageManager();
		// Initialize Shared Preferences
			prefs = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
			// initialize Adapter
	        adapter = new SwipeListAdapter(cont, data);
			font_xolonium = Typeface.createFromAsset(cont.getAssets(), TF_PATH_XOLONIUM);
			font_digital = Typeface.createFromAsset(cont.getAssets(), TF_PATH_DIGITAL);
			TextView scanText = (TextView) findViewById(R.id.id_game_scanning_text);
			scanText.setTypeface(font_xolonium);
			TextView headerTitle = (TextView) findViewById(R.id.id_game_header_title);
			headerTitle.setTypeface(font_xolonium);
			TextView headerCount = (TextView) findViewById(R.id.id_game_header_text_num_children);
			headerCount.setTypeface(font_digital);
			TextView headerSummary = (TextView) findViewById(R.id.id_game_header_summary);
			headerSummary.setTypeface(font_xolonium);
			// Backs up every checked row; the refresh flag and the success toast appear only when
			// at least one row was checked, otherwise a failure toast is shown.
			Button btn_backup = (Button) findViewById(R.id.id_button_uninstaller);
			btn_backup.setTypeface(font_xolonium);
			btn_backup.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					boolean selected = false;

					for(int i =0 ; i < data.size(); i++){
						if(data.get(i).isCheckboxSelected){
							selected = true;
							data.get(i).backupPackage(data.get(i).packageName);
						}
					}
					if(selected){
						needRefresh = true;
						Toast.makeText(cont, R.string.toast_suc_backup, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(cont, R.string.bk_uninstall_toast_not_suc, Toast.LENGTH_LONG).show();
					}
				}
				
			});

			swipeListView.setAdapter(adapter);
			mHandler.post(mscan_start_spin);
			scanText.setText(R.string.app_game_empty);
			
			// First scan; the spinner was started just above, and onPostExecute stops it.
			new ListAppTask().execute();
	}
	// Handle the way of BackPressed on Tablet and Phone
    @Override
    public void onBackPressed() {
		finish();
		super.onBackPressed();
    }
    /**
     * Scales by densityDpi / 160 and truncates: at 240 dpi, 10 dp gives 15 px.
     */
    public int convertDpToPixel(float dp){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }
	private boolean isSystemPackage(ApplicationInfo pkgInfo) {

		return (pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

	}
	// Uses the modification time of the installed APK, or null if the package is unknown
	public Date getLastAppLaunchTimeForPackage(String packageName) {
		Date date = null;
		try {
			ApplicationInfo appInfo = pManager.getApplicationInfo(packageName, 0);
			File sAppFileSrc = new File(appInfo.publicSourceDir);
			// File.lastModified() returns 0 for a missing file, which would give the epoch date
			// rather than null.
			date = new Date(sAppFileSrc.lastModified());
		} catch (PackageManager.NameNotFoundException e) {
		}
		return date;
	}
	// Code to get only 3rd party Application with require parameters
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public class ListAppTask extends AsyncTask<Void, Void, List<InstalledAppInfo>> {
	    /**
	     * Runs on a worker thread; the size callbacks it sets up arrive on other threads, so
	     * shared state goes through countPackage and the lock on the activity.
	     */
	    @Override
	    protected List<InstalledAppInfo> doInBackground(Void... args) {

	        // Total used by countPackage to know when every package has been accounted for.
	        List<ApplicationInfo> packages = pManager.getInstalledApplications(0);

            if (!mInstalledAppInfo.isEmpty()) {
                mInstalledAppInfo.clear();
            }
        	// Reset before any callback of this scan can count.
        	sizeCount = 0;
			for (int i = 0; i < packages.size(); i++) {

				ApplicationInfo pack = packages.get(i);

				// Keeps apps that are not system apps, are not one of the two listed package names
				// and have a launch intent; every other package is counted as skipped.
				if ((!isSystemPackage(pack)) && (!pack.packageName.equals("android")) && (!pack.packageName.equals("com.fensator.opt")) && (pManager.getLaunchIntentForPackage(pack.packageName) != null)){

	            	try {

						String packageName = pack.packageName;
						PackageManager pm;


						try {
							pm = cont.getPackageManager();

							// Looked up by reflection because the size query is not in the public
							// SDK; the result comes later through the observer.
							Method getPackageSizeInfo = pm.getClass().getMethod(
									"getPackageSizeInfo", String.class, IPackageStatsObserver.class);
							getPackageSizeInfo.invoke(pm, packageName,
										new IPackageStatsObserver.Stub() {
											@Override
											public void onGetStatsCompleted(
													PackageStats pStats, boolean succeeded)
													throws RemoteException {
												ApplicationInfo packi;
												try {
													// Looks the package up again by its reported name
													// and falls back to the loop's entry if it is gone.
													packi =  pManager.getApplicationInfo(pStats.packageName, 0);
												} catch (PackageManager.NameNotFoundException e1) {
													packi = pack;
												}
												String appName = packi.loadLabel(cont.getPackageManager()).toString();
												Drawable appIcon;
												try {
													// Error is caught as well as Exception, so even a
													// failure such as running out of memory while
													// loading an icon falls back to the default icon.
													appIcon = packi.loadIcon(cont.getPackageManager());
												} catch (Exception e) {
													appIcon = cont.getResources().getDrawable(R.drawable.def_app_icon);
													e.printStackTrace();
												}catch (Error e) {
													appIcon = cont.getResources().getDrawable(R.drawable.def_app_icon);
													e.printStackTrace();
												}
										        String version = "";
										        try {
										            version = pManager.getPackageInfo(
										            		pStats.packageName, 0).versionName;
										        } catch (PackageManager.NameNotFoundException e) {
										        }
										        // Below API 11 the sizes stay as the AppSize
										        // constructor set them; newer versions add external
										        // storage, e.g. 1 MB internal cache plus 2 MB
										        // external cache gives 3 MB.
										        AppSize size = new AppSize(pStats.cacheSize, pStats.dataSize, pStats.codeSize);

												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										            size.cacheSize = pStats.cacheSize
										                    + pStats.externalCacheSize;
										            size.dataSize = pStats.dataSize
										                    + pStats.externalDataSize + pStats.externalMediaSize
										                    + pStats.externalObbSize;
										            size.codeSize = pStats.codeSize;
										            size.totalSize = size.cacheSize + size.dataSize + size.codeSize ;
												}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
										            size.cacheSize = pStats.cacheSize
										                    + pStats.externalCacheSize;
										            size.dataSize = pStats.dataSize
										                    + pStats.externalDataSize + pStats.externalMediaSize
										                    + pStats.externalObbSize;
										            size.codeSize = pStats.codeSize
										                    + pStats.externalCodeSize;
										            size.totalSize = size.cacheSize + size.dataSize + size.codeSize ;
												}
												InstalledAppInfo pi = new InstalledAppInfo(act, cont, appName, pStats.packageName, version, 0, appIcon, size, true, false, true, null   ,"");
												synchronized (BackupMain.this) {
													mInstalledAppInfo.add(pi);
												}
												// Counted after the entry is added, so once the flag
												// is set the list holds every reported app.
												countPackage(packages.size());
											}
										});
						} catch (Exception e) {
			                // A failed query sends no callback, so it must be counted here or the
			                // wait loop would never end.
			                e.printStackTrace();
			                // a failed query sends no report, so it is counted here
			                countPackage(packages.size());
						}
	            	}catch(Exception e){
		                e.printStackTrace();
	            	}
	            }else{
	            	// the skipped package may be the last one counted
	            	countPackage(packages.size());
	            }
			}
			// Blocks the background thread until every package has been counted, whether skipped,
			// failed or reported by a size callback; if any callback never arrives, this loop never
			// ends.
			while(!finishDoInBack){
				try {
					// Polls every 100 ms instead of blocking on a lock.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Cleared so the next scan waits again.
			finishDoInBack = false;
			// Returns the shared list itself; onPostExecute sorts it in place, and the next scan
			// clears it.
			return mInstalledAppInfo;
		}
	    @Override
	    protected void onPostExecute(List<InstalledAppInfo> result) {
    		// data and result are different lists, so clearing data does not touch result, and
    		// addAll copies its references.
    		data.clear();
    		SharedPreferences sharedPreferences = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
	    	try {
	        	switch(sharedPreferences.getInt(SORT_BACKUP, SORT_ORDER_ALPHA)){
		        	case SORT_ORDER_ALPHA:
		        		Collections.sort(result, sAppNameComparator);
		        		break;
		        	case SORT_ORDER_SIZE:
		        		Collections.sort(result, sSizeComparator);
		        		break;
		        	default:
		        		break;
	        	}
	        }catch(Exception e){}
	        data.addAll(result);
			adapter.notifyDataSetChanged();
	        // Swipe wrapper first, animation wrapper last, so the animation adapter is the one
	        // left on the list.
	        setSwipeDismissAdapter();
	        setAnimateAdapters();
	        // Starts the chain that stops the spinner and collapses the scanning bar.
	        mHandler.post(mStopTextScan);
	    }
	}
    // Helping function
	public static long daysBetween(Date startDate, Date endDate) {
	    // Counts calendar days by stepping the start midnight forward: Monday 23:00 to Tuesday
	    // 01:00 gives 1. A start after the end gives 0, and the cost grows with the number of
	    // days.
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
	 * Truncates to local midnight in the default time zone so that times within one day compare as
	 * equal.
	 */
	public static Calendar getDatePart(Date date) {
	    Calendar cal = Calendar.getInstance();       // get calendar instance
	    cal.setTime(date);                            // set cal to date
	    cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
	    cal.set(Calendar.MINUTE, 0);                 // set minute in hour
	    cal.set(Calendar.SECOND, 0);                 // set second in minute
	    cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

	    return cal;                                  // return the date part
	}
	
	// keeps polling for a pending refresh and updates the app count when one is due
	private Runnable mUpdateTextNum = new Runnable() {
		// Reposts itself with no delay, so it runs on every pass of the looper until onPause
		// removes it.
		public void run() {
			if(needRefresh){
				TextView countText = (TextView) act.findViewById(R.id.id_game_header_text_num_children);
				countText.setText(Integer.toString(data.size()));
				refresh();
			}
			mHandler.post(mUpdateTextNum);
		}
	};
	/**
	 * Updates the count, stops the wheel, then starts the collapse 400 ms later; with three 100 ms
	 * steps the bar is gone about 700 ms after this runs.
	 */
	private Runnable mStopTextScan  = new Runnable() {
		public void run() {
			try {
			TextView scanText = (TextView) act.findViewById(R.id.id_game_scanning_text);
			scanText.setText(R.string.app_game_empty);
			TextView countText = (TextView) act.findViewById(R.id.id_game_header_text_num_children);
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
	 * True when the next Back press should only toggle the menu; run_exit resets it.
	 */
	private boolean mUseBackKey = true;
	 @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean ret = false;
		   // The first Back press only toggles the sliding menu and clears mUseBackKey; a press
		   // within 3 s finishes the activity. run_exit, posted 3 s on, sets the flag back.
		   if(keyCode == KeyEvent.KEYCODE_BACK && mUseBackKey){
			   mUseBackKey = false;
			   menu.toggle();
			   mHandler.postDelayed(run_exit, 3000);
		   }else if(keyCode == KeyEvent.KEYCODE_BACK && !mUseBackKey){
		        finish();
		        ret =  true;
		   }else{
			   ret = super.onKeyDown(keyCode, event);
		   }
		   return ret;
	
	 }
	/**
	 * Posted 3 s after a first Back press to re-arm the menu toggle.
	 */
	final Runnable run_exit = new Runnable() {
		  public void run() {
			    mUseBackKey = true;
		  }
	};
	/**
	 * One fixed decimal, dividing by 1024 per step: 500 gives "500.0B", 1536 gives "1.5KB", and
	 * 3221225472 gives "3.0GB". A negative size gets no suffix, and values beyond 1024 GB stay in
	 * GB.
	 */
	public static String formatSize(long size) {
		  String suffix = null;
		  String resultBuffer;

		  final DecimalFormat df = new DecimalFormat();

		  df.setMinimumFractionDigits(1);
		  df.setMaximumFractionDigits(1);

		  double sizeD = size;
		    if (sizeD >= 0 && sizeD < 1024) {
		  		  suffix = "B";
			  }
			  else if (sizeD >= 1024) {
			    suffix = "KB";
			    sizeD /= 1024;
			    if (sizeD >= 1024) {
			      suffix = "MB";
			      sizeD /= 1024;
			    }
			    if (sizeD >= 1024) {
			      suffix = "GB";
			      sizeD /= 1024;
			    }
			  }
			  resultBuffer = df.format(sizeD);
			  if (suffix != null) resultBuffer+=suffix;
			  return resultBuffer;
	}

}

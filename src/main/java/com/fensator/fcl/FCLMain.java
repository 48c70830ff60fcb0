/*
 * Lists the launchable, non-system apps on the device so the user can mark some as blocked, and
 * starts or stops the background blocking services. On create, and whenever the static needRefresh
 * flag is seen set, a ListAppTask scans the package manager off the UI thread, then fills the
 * shared static data list, rewires the list adapters and saves the scanned package names to
 * preferences. While a scan runs, Runnables posted to one static Handler spin a progress wheel,
 * then shrink and hide the scanning panel in timed steps, and a one-second polling Runnable keeps
 * the header counts current. Blocked packages are read from the BLOCK_LIST preference as one
 * "@@"-joined string, and the static start/stop helpers read the same "gamebooster_pref" file.
 */
package com.fensator.fcl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fensator.opt.R;
import com.progresswheel.ProgressWheel;
import com.google.android.gms.ads.InterstitialAd;
import com.haarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.haarman.listviewanimations.itemmanipulation.SwipeDismissAdapter;
import com.haarman.listviewanimations.itemmanipulation.contextualundo.ContextualUndoAdapter;
import com.haarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.haarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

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
 * Acts as the swipe-dismiss callback, where a swipe launches the app, and as the contextual-undo
 * delete callback, so the list adapters call back into this activity.
 */
public class FCLMain extends SherlockFragmentActivity
implements OnDismissCallback, ContextualUndoAdapter.DeleteItemCallback {


	/**
	 * True means the next back press opens the sliding menu, and false means it quits; run_exit
	 * turns it back to true three seconds later.
	 */
	private boolean mUseBackKey = true;
	int scanTextIndex = 0;

	/**
	 * Posted with a 3000 ms delay by onKeyDown, so the quit press must come within three seconds
	 * of the first one.
	 */
	final Runnable run_exit = new Runnable() {
		public void run() {
			mUseBackKey = true;
		}
	};
	
	/**
	 * Restarts the one-second counter loop that onPause stopped, then runs a rescan if another
	 * screen set needRefresh in the meantime.
	 */
	@Override
    public void onResume() {
		mHandler.post(mUpdateTextNum);
		refresh();
		super.onResume();
    }

	/**
	 * Runs only when needRefresh is set: it shows the scanning panel again, puts back the plain
	 * adapter in place of the animated wrapper, starts the spinner and launches a new scan.
	 */
	private void refresh(){
		if (needRefresh){
			mHandler.post(mUpdateUnhideScan);
			swipeListView.setAdapter(adapter); 
			mHandler.post(mscan_start_spin);
			// Cleared before the task starts, so the next poll of mUpdateTextNum does not start a
			// second scan while this one runs.
			needRefresh=false;
			new ListAppTask().execute();
		}
	}
	
	/**
	 * Stops the self-reposting counter loop so it does not keep touching views while the activity
	 * is in the background.
	 */
	@Override
    public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mUpdateTextNum);
    }
	
	/**
	 * The first back press toggles the menu and swallows the key. A second press within three
	 * seconds quits; if BLOCKER_ON is set (true when absent), it restarts FC_ScreenService and the
	 * block services before finishing.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mUseBackKey) {
        	mUseBackKey = false;
        	menu.toggle();
        	mHandler.postDelayed(run_exit, 3000);
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !mUseBackKey) {             
            //quit
        	if (prefs.getBoolean(BLOCKER_ON, true)){
        		try {
        			Intent i = new Intent(cont, FC_ScreenService.class);
        			// The stop is wrapped on its own so a failure there does not prevent the start
        			// on the next line.
        			try {cont.stopService(i);} catch (Exception e){}
        			cont.startService(i);
        		} catch (Exception e) {}    
        		FCLMain.startBlockService(cont);
        	}
        	finish();
            return true;
        } else return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Removes the item from the shared list and redraws; the position indexes the same list the
	 * adapter shows.
	 */
	@Override
    public void deleteItem(int position) {
        data.remove(position);
        adapter.notifyDataSetChanged();
    }
	
	PackageManager pManager;
	Context cont;
	/**
	 * Static so the static Runnables can read it; onCreate replaces it with a new list, and each
	 * scan clears and refills it in place so the adapter's reference stays valid.
	 */
	private static List<GameInfoItem> data;
	private SwipeListGameAdapter adapter;
	private ListView swipeListView;
	private InterstitialAd interstitialAd;

	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	public static final String GAME_LIST = "fcl_gamelist";
	public static final String BLOCK_LIST = "fcl_blocklist";
	/**
	 * Package names from the BLOCK_LIST preference; the scan uses it to mark each listed item as
	 * selected.
	 */
	private static List<String> selpackNameList = new ArrayList<String>();

	/**
	 * Set to true from outside this activity to request a rescan, which runs on the next resume or
	 * on the next one-second poll.
	 */
	public static boolean needRefresh = false;
	public static boolean needUpdate = false;
	public static final String BLOCKER_ON = "fcl_blockeron";
	public static final String HASPRACTISED = "fcl_haspractised";
	private SharedPreferences prefs; 
	/**
	 * Static reference to the current activity, which the static Runnables use for findViewById;
	 * it is set in onCreate before any of them is posted.
	 */
	static Activity act;

	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	Typeface font_xolonium = null;
	/**
	 * Maps the text before "#" in each game_list_pro resource entry to the text after it.
	 */
	Map<String, String> packBeg_summary = new HashMap<String,String>();
	
	/**
	 * Splits each entry on "#"; an entry with no "#" throws on items[1] and is skipped, and a
	 * repeated key keeps the later value.
	 */
	private void fillPack_Sum(){
		String []prSaved = cont.getResources().getStringArray(R.array.game_list_pro);
		for (int i=0; i<prSaved.length; i++){
			try{
				String[] items = prSaved[i].split("#");
				packBeg_summary.put(items[0],items[1]);
			} catch (Exception e){}
		}
	}

	static Handler mHandler = new Handler();
	/**
	 * Refreshes the total, blocked and unblocked counts and posts itself again after a second. An
	 * exception, such as a view missing from the layout, skips the repost and ends the loop until
	 * onResume posts it again.
	 */
	private Runnable mUpdateTextNum = new Runnable() {
		public void run() {
			if (needRefresh)
				refresh();
			try{
				TextView headerNum = (TextView) act.findViewById(R.id.id_game_header_text_num_children);
				headerNum.setText(Integer.toString(data.size()));
				TextView blockedTotal = (TextView) act.findViewById(R.id.id_blocked_total);
				TextView unblockedTotal = (TextView) act.findViewById(R.id.id_unblocked_total);
				blockedTotal.setText(cont.getResources().getString(R.string.fc_blocked)+" "+(Integer.toString(getSelSize())));
				// Unblocked is the list size minus the saved blocked count, e.g. 12 listed and 3
				// blocked shows 9.
				unblockedTotal.setText(cont.getResources().getString(R.string.fc_not_blocked)+" "+(Integer.toString(data.size() - getSelSize())));
				
				mHandler.postDelayed(mUpdateTextNum, 1000);
			}catch (Exception e){}
		}
	};

	/**
	 * Shows the scanning panel again at the height recorded by the first hide step and resets its
	 * text.
	 */
	private static Runnable mUpdateUnhideScan = new Runnable() {
		public void run() {
			try{
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				ViewGroup.LayoutParams relParam = (new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				relParam.height = initialScanHeight;
				linScan.setLayoutParams(relParam);
				linScan.setVisibility(View.VISIBLE);
				((TextView) act.findViewById(R.id.id_game_scanning_text)).setText(R.string.app_game_empty);
				
				mHandler.removeCallbacks(mUpdateUnhideScan);
			}catch (Exception e){}
		}
	};
	
	/**
	 * Panel height in pixels measured on the first hide; it stays at that first value because
	 * later hides only measure while it is 0.
	 */
	static int initialScanHeight = 0;
	/**
	 * First of four steps, each 100 ms apart, that shrink the panel to 3/4, 1/2, 1/4 and then 0 of
	 * its height; for 200 px that is 150, 100, 50 and 0 before it is set to GONE.
	 */
	private static Runnable mUpdateHideScan1 = new Runnable() {
		public void run() {
			try{
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				ViewGroup.LayoutParams relParam = (new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				// Measured only on the first run, so later scans shrink from the original height
				// and not from a height already reduced.
				if (initialScanHeight == 0)
					initialScanHeight  = linScan.getHeight();	
				relParam.height = (initialScanHeight*3/4);
				linScan.setLayoutParams(relParam);
				
			 	mHandler.postDelayed(mUpdateHideScan2, 100);
				mHandler.removeCallbacks(mUpdateHideScan1);
			}catch (Exception e){}
		}
	};
	private static Runnable mUpdateHideScan2 = new Runnable() {
		public void run() {
			try{
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				ViewGroup.LayoutParams relParam = (new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				relParam.height = (initialScanHeight/2);
				linScan.setLayoutParams(relParam);
				
			 	mHandler.postDelayed(mUpdateHideScan3, 100);
				mHandler.removeCallbacks(mUpdateHideScan2);
			}catch (Exception e){}
		}
	};
	private static Runnable mUpdateHideScan3 = new Runnable() {
		public void run() {
			try{
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				ViewGroup.LayoutParams relParam = (new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				relParam.height = (initialScanHeight/4);
				linScan.setLayoutParams(relParam);
				
			 	mHandler.postDelayed(mUpdateHideScan4, 100);
				mHandler.removeCallbacks(mUpdateHideScan3);
			}catch (Exception e){}
		}
	};
	private static Runnable mUpdateHideScan4 = new Runnable() {
		public void run() {
			try{
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				ViewGroup.LayoutParams relParam = (new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				relParam.height = 0;
				linScan.setLayoutParams(relParam);
				linScan.setVisibility(View.GONE);
				// Once the panel is gone, an empty scan result switches the empty view's message
				// to its no-apps text.
				if (data.size() <= 0)
					((TextView) act.findViewById(R.id.game_empty)).setText(R.string.app_game_empty_null);
				mHandler.removeCallbacks(mUpdateHideScan4);
			}catch (Exception e){}
		}
	};
	
	/**
	 * Checks isSpinning first so repeated posts do not reset a wheel that is already turning.
	 */
	private static Runnable mscan_start_spin = new Runnable() { 
        public void run() {
            try {
            	if (!pw_scanning.isSpinning){
            		pw_scanning.resetCount();
            		pw_scanning.spin();
            	}
            } catch (Exception e) {
            	e.printStackTrace();
            }
            mHandler.removeCallbacks(mscan_start_spin);
        }
    };
	
	/**
	 * Stops the wheel and resets its count so the next spin starts from zero.
	 */
	private static Runnable mscan_stop_spin = new Runnable() { 
        public void run() {
            try {
            	try {
            		pw_scanning.stopSpinning();	
            		pw_scanning.resetCount();
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            	mHandler.removeCallbacks(mscan_stop_spin);
            } catch (Exception e) {
            }
        }
    };
    
    /**
     * Runs once after a scan: it sets final counts, stops the spinner and starts the hide
     * animation 400 ms later.
     */
    private Runnable mStopTextScan = new Runnable() {
		public void run() {
			try{
				((TextView) act.findViewById(R.id.id_game_scanning_text)).setText(R.string.app_game_empty);
				TextView headerNum = (TextView) act.findViewById(R.id.id_game_header_text_num_children);
				headerNum.setText(Integer.toString(data.size()));
				TextView blockedTotal = (TextView) act.findViewById(R.id.id_blocked_total);
				TextView unblockedTotal = (TextView) act.findViewById(R.id.id_unblocked_total);
				blockedTotal.setText(cont.getResources().getString(R.string.fc_blocked)+" "+(Integer.toString(getSelSize())));
				unblockedTotal.setText(cont.getResources().getString(R.string.fc_not_blocked)+" "+(Integer.toString(data.size() - getSelSize())));
				mHandler.post(mscan_stop_spin);
				mHandler.postDelayed(mUpdateHideScan1, 400);
				mHandler.removeCallbacks(mStopTextScan);
			}catch (Exception e){}
		}
	};
	
	/**
	 * Scans installed apps in the background and returns the sorted list to onPostExecute on the
	 * UI thread, which is the only place the shared list is touched.
	 */
	public class ListAppTask extends AsyncTask<Void, Void, List<GameInfoItem>> {

		@Override
		protected List<GameInfoItem> doInBackground(Void... args) {
			// This local list hides the static field, so the background thread builds a separate
			// list and never changes the one the adapter is showing.
			List<GameInfoItem> data = new ArrayList<GameInfoItem>();
			fillPack_Sum();
			fillList();
			List<ApplicationInfo> packages = pManager.getInstalledApplications(0);
			for (int i=0; i<packages.size(); i++) {
				ApplicationInfo pack = packages.get(i);
				// Keeps an app only if it lacks FLAG_SYSTEM, is neither "android" nor this app's
				// own package, and has a launcher intent.
				if (!isSystemPackage(pack)){
					if (!(pack.packageName).equals("android") && !(pack.packageName).equals("com.fensator.opt")
							&& (pManager.getLaunchIntentForPackage(pack.packageName) != null)) {
						try {
							ApplicationInfo appInfo = pManager.getApplicationInfo(pack.packageName, 0);
							String appName = (appInfo.loadLabel(pManager)).toString();
							Drawable appIcon;
							try {
								appIcon = appInfo.loadIcon(pManager);
							} catch (Exception | Error e) {
								appIcon = cont.getResources().getDrawable(R.drawable.def_app_icon);
							}
							boolean isSel = false;
							if (selpackNameList.contains(pack.packageName))
								isSel = true;
							
							GameInfoItem item = new GameInfoItem(cont, act, appName, pack.packageName,"", appIcon,0, true, false, isSel);
							data.add(item);
						} catch (Exception e) {
							continue;
						}
					}
				}
			}
			
			// Collections.sort is stable, so sorting by name first and then by selection gives
			// selected apps first, each group in alphabetical order: blocked Zed, then unblocked
			// Alpha and Beta.
			Collections.sort(data, sAppNameComparator);
			Collections.sort(data, sInstallComparator);
			
			return data;
		}

		@Override
		protected void onPostExecute(List<GameInfoItem> result) {
			// Copies into the existing static list rather than replacing it, because the adapter
			// holds that list object.
			FCLMain.data.clear();
			FCLMain.data.addAll(result);
			adapter.notifyDataSetChanged();
			setSwipeDismissAdapter();
			setAnimateAdapters();
			
			mHandler.post(mStopTextScan);
			// Joins package names with "@@" and trims the trailing separator: "a.b@@c.d@@" becomes
			// "a.b@@c.d". With an empty result gList stays null and null is written.
			String gList = null;
			if (!data.isEmpty())
				gList = "";
			for (int i=0; i<data.size(); i++){
				gList = gList+data.get(i).packageName;
				gList = gList+ "@@";
			}
			if (gList != null && gList.length()>2){
				gList = gList.substring(0, gList.length()-2);
			}
			prefs.edit().putString(GAME_LIST, gList).commit();
			
			needUpdate = true;
		}
	}
	
	/**
	 * Wraps the base adapter in a swing-in-from-bottom animation and makes it the list's adapter;
	 * it is called right after setSwipeDismissAdapter.
	 */
	private void setAnimateAdapters(){
		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(adapter);
        animAdapter.setAbsListView(swipeListView);
        swipeListView.setAdapter(animAdapter);
    }
	
	/**
	 * A swipe launches each swiped app by position and then refreshes the counts; the items stay
	 * in the list.
	 */
	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
		for (int position : reverseSortedPositions) {
			data.get(position).Launch();
		}
		needUpdate = true;
		mHandler.post(mUpdateTextNum);
	}
	
	String getRand(int end){
		Random r = new Random();
		int offset = r.nextInt(11);
		return (Integer.toString(end-offset))+"%";
	}
	
	/**
	 * Wraps the base adapter so a swipe on the front view reports back to onDismiss, and sets the
	 * game_empty view to show when the list has no items.
	 */
	private void setSwipeDismissAdapter(){
		
		SwipeDismissAdapter swipeAdapter=new SwipeDismissAdapter(adapter, this);
		swipeAdapter.setAbsListView(swipeListView);
        swipeAdapter.setIsParentHorizontalScrollContainer(true);
        swipeAdapter.setFrontViewResId(R.id.front);
        swipeAdapter.setBackLTViewResId(R.id.backTextLeft);
        swipeAdapter.setBackRTViewResId(R.id.backTextRight);
        swipeAdapter.setMoveDirection(0);
        swipeListView.setEmptyView(findViewById(R.id.game_empty));
        swipeListView.setAdapter(swipeAdapter);
	}
	
	// selected (blocked) items are sorted to the front
	private static final Comparator<Object> sInstallComparator = new Comparator<Object>() {
		// Returns 1, 0 or -1 only from the isSelected flags, so items with the same flag keep the
		// order an earlier sort gave them.
		@Override
		public int compare(Object first, Object second) {
			// The arguments are read in swapped order (second first), which reverses the result so
			// that selected items come before unselected ones.
			GameInfoItem insApp1 = ((GameInfoItem) second);
			GameInfoItem insApp2 = ((GameInfoItem) first);

			int res = 0;
			if (insApp1.isSelected == insApp2.isSelected)
				res = 0;
			else if (insApp1.isSelected && !insApp2.isSelected)
				res = 1;
			else if (!insApp1.isSelected && insApp2.isSelected)
				res = -1;
			return res;
		}
	};
	
	private static final Comparator<Object> sAppNameComparator = new Comparator<Object>() {

		// Compares names by the rules of the default locale, not by raw character codes.
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(Object first, Object second) {
			GameInfoItem insApp1 = ((GameInfoItem) first);
			GameInfoItem insApp2 = ((GameInfoItem) second);

			return collator.compare(insApp1.appName, insApp2.appName);
		}
	};
	
	public static SlidingMenu menu;
	private static ProgressWheel pw_scanning;
	
	/**
	 * Views are looked up after setContentView, and act and cont are set before any Runnable that
	 * uses them is posted. The first scan then starts with the plain adapter in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fc_game_booster_layout);
		// A new list on each create, so a recreated activity does not show items left in the
		// static field.
		data = new ArrayList<GameInfoItem>();
		swipeListView = (ListView)findViewById(R.id.game_list);
		pw_scanning = (ProgressWheel) findViewById(R.id.id_game_progresswheel_scanning);
		act = this;
		cont = this;

		// Before Ice Cream Sandwich the action bar background is set explicitly to the green
		// drawable.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.actionbar_background_color_green));
		}
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.fc_logo));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.fc_menu_frame);
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.menu_frame, new SampleListFragment())
		.commit();

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(AD_UNIT_ID);
		pManager = cont.getPackageManager();
		
		// The same preference file that startBlockService reads, so BLOCKER_ON set here controls
		// the service helpers.
		prefs=cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
		
		// When HASPRACTISED is set, starts FCrash as a new task and passes this app's own package
		// name as "blockedPackageName".
		boolean hasPrac = prefs.getBoolean(HASPRACTISED, false);
		if(hasPrac){
			try{
				Intent dialogIntent = new Intent("com.fensator.fcl.fake.show", null, cont.getApplicationContext(), FCrash.class);
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle ext = new Bundle();
				ext.putString("blockedPackageName", getPackageName());
				dialogIntent.putExtras(ext);
				getApplication().startActivity(dialogIntent);
			} catch (Exception e){}
		}
		
		adapter = new SwipeListGameAdapter(cont, data); 
	    font_xolonium = Typeface.createFromAsset(cont.getAssets(), TF_PATH_XOLONIUM);
	    font_digital = Typeface.createFromAsset(cont.getAssets(), TF_PATH_DIGITAL);
	    TextView scanningText = (TextView) findViewById(R.id.id_game_scanning_text);
	    scanningText.setTypeface(font_xolonium);
	    TextView headerTitle = (TextView) findViewById(R.id.id_game_header_title);
		headerTitle.setTypeface(font_xolonium);
		TextView headerNum = (TextView) findViewById(R.id.id_game_header_text_num_children);
		headerNum.setTypeface(font_digital);
		TextView blockedTotal = (TextView) findViewById(R.id.id_blocked_total);
		blockedTotal.setTypeface(font_xolonium);
		TextView unblockedTotal = (TextView) findViewById(R.id.id_unblocked_total);
		unblockedTotal.setTypeface(font_xolonium);
	    swipeListView.setAdapter(adapter); 
	    mHandler.post(mscan_start_spin);
	    scanningText.setText(R.string.app_game_empty);
		new ListAppTask().execute();
	}

	Typeface font_digital = null;
	static final String TF_PATH_DIGITAL = "fonts/digital.ttf"; 
	
	@Override
	public void onBackPressed() { 
		finish(); 
		super.onBackPressed();
	}

	/**
	 * Does nothing when BLOCKER_ON is false (true when absent); otherwise it stops any running
	 * services first, so a call while they run restarts them rather than starting a second time.
	 */
	public static void startBlockService(Context c){
		if(c.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE).
				getBoolean(BLOCKER_ON, true)){
			stopBlockService(c);
			// DummyService is started only above API level 17; FC_DetectService is started on
			// every level.
			if (android.os.Build.VERSION.SDK_INT > 17){
				Intent i = new Intent(c, DummyService.class);
				c.startService(i);
			}
			Intent i = new Intent(c, FC_DetectService.class);
			c.startService(i);
		}
	}

	public static void stopBlockService(Context c){
		if (android.os.Build.VERSION.SDK_INT > 17){
			Intent i = new Intent(c, DummyService.class);
			try {c.stopService(i);} catch (Exception e){}
		}
		Intent i = new Intent(c, FC_DetectService.class);
		// The destroyThread call and the stop request are repeated five times, and each failure is
		// swallowed so the loop always completes.
		int STOP_COUNT = 5;
		for (int j=0; j < STOP_COUNT; j++){
			try { 
				try {DummyService.destroyThread();} catch (Exception e){}
				c.stopService(i);} catch (Exception e){}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			menu.toggle(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Scales by density over the 160 dpi default and truncates, e.g. 10 dp at 480 dpi gives 30 px
	 * and 1.5 dp at 240 dpi gives 2.
	 */
	public int convertDpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		return (int) px;
	}

	private boolean isSystemPackage(ApplicationInfo pkgInfo) {
		return ((pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	private void fillList(){
		selpackNameList.clear();
		String s = prefs.getString(BLOCK_LIST, null);
		if(s != null){
			String sa[] = s.split("@@");
			for (String ss : sa){
				selpackNameList.add(ss);
			}
		}
	}

	/**
	 * Counts the "@@"-separated entries saved in BLOCK_LIST, not the selected items in the list,
	 * and returns 0 when nothing is saved.
	 */
	private int getSelSize(){
		int size = 0;
		String s = prefs.getString(BLOCK_LIST, null);
		if(s != null){
			String sa[] = s.split("@@");
			size = sa.length;
		}
		return size;
	}
	
	/**
	 * Returns a Calendar in the default time zone set to midnight of the given date's day.
	 */
	public static Calendar getDatePart(Date date){
	    Calendar cal = Calendar.getInstance();       // get calendar instance
	    cal.setTime(date);                           // set cal to date
	    cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
	    cal.set(Calendar.MINUTE, 0);                 // set minute in hour
	    cal.set(Calendar.SECOND, 0);                 // set second in minute
	    cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

	    return cal;                                  // return the date part
	}

	/**
	 * Steps the start day forward one day at a time until it reaches the end day, so 23:00 Monday
	 * to 01:00 Wednesday gives 2, and a start after the end gives 0.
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
	 * Divides by 1024 at most three times and prints one decimal: 1536 gives "1.5KB" and 5242880
	 * gives "5.0MB". A negative size gets no suffix, and values from 1024 GB up stay in GB.
	 */
	public static String formatSize(final long size) {
        String suffix = null;

        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(1);
        df.setMaximumFractionDigits(1);
        double sizeD = size;

        if (sizeD >= 0 && sizeD < 1024)
            suffix = "B";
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

        // DecimalFormat uses the default locale, so the decimal mark and grouping differ by device
        // locale.
        StringBuilder resultBuffer = new StringBuilder(df.format(sizeD));
        if (suffix != null)
            resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

}

/*
 * Finds installed, launchable games and lists them in a translucent list where swiping a row
 * starts that game. A package counts as a game if it starts with a prefix from a resource array,
 * or if it appears in the game list saved in preferences by the previous scan. A background
 * AsyncTask builds the list. Its UI-thread half then refills the static list the adapter reads,
 * wraps the adapter for swipe and animation, and saves the package names back to preferences.
 * Static Runnables posted to one Handler drive the scanning header: they spin the progress wheel,
 * show the count and collapse the scanning bar in steps. They reach views through the static
 * activity reference, so onCreate must set it before they run. A swipe marks the list for a rescan
 * that onResume performs, and shows a toast with a percentage derived from the item's summary.
 */
package com.fensator.gameboosterplus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.fensator.opt.R;
import com.progresswheel.ProgressWheel;
import com.haarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.haarman.listviewanimations.itemmanipulation.SwipeDismissAdapter;
import com.haarman.listviewanimations.itemmanipulation.contextualundo.ContextualUndoAdapter;
import com.haarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.haarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameBoosterDialog extends SherlockActivity implements OnDismissCallback, ContextualUndoAdapter.DeleteItemCallback {

	private SwipeListGameAdapterTransparent adapter;
	private ListView swipeListView;
	static Activity act;
	/**
	 * Shared by the adapter, the static Runnables and the task; onPostExecute refills this same
	 * list object instead of replacing it, so the adapter created in onCreate keeps reading
	 * current rows.
	 */
	private static List<GameInfoItem> data;
	Context cont;
	PackageManager manager;
	/**
	 * Set by onDismiss and read then cleared by refresh, so a rescan happens only once after
	 * returning from a launched game.
	 */
	public static boolean needRefresh = false;
	private static ProgressWheel mProgressWheel_scanning;
	
	/**
	 * Sorts by appName with a default-locale Collator, so names compare by language rules rather
	 * than by raw character code.
	 */
	private static final Comparator<Object> sAppNameComparator = new Comparator<Object>() {
		private final Collator collator = Collator.getInstance();

		public int compare(Object object, Object object2) {
			GameInfoItem insApp ,insApp2;
			insApp = (GameInfoItem) object; 
			insApp2 = (GameInfoItem) object2;
			return collator.compare(insApp.appName, insApp2.appName);
		}
	};
	
	Typeface font_xolonium = null;
	
	/**
	 * Maps package prefix to summary text; filled by fillPack_Sum from game_list_pro and searched
	 * by getSumm.
	 */
	Map<String, String> packBeg_summary = new HashMap<String, String>();
	
	final static String TF_PATH_XOLONIUM  = "fonts/xolonium.otf";
	final static String TF_PATH_DIGITAL  = "fonts/digital.ttf";
	
	Typeface font_digital = null;
	
	 static 	Handler mHandler = new Handler();
	    /**
	     * Every Runnable below ends by removing its own pending posts, so duplicate queued copies
	     * do not run again; view lookups fail silently if act or the views are missing.
	     */
	    private static Runnable mUpdateTextNum = new Runnable() {
	        public void run() {
	        	try{
	        		TextView headerNum = (TextView) act.findViewById(R.id.id_game_header_text_num_children);
	        		headerNum.setText(Integer.toString(data.size()));
	        		mHandler.removeCallbacks(mUpdateTextNum);
	        	}catch(Exception e){}
	        }
	    };
	    
	    int scanTextIndex = 0;
	    /**
	     * Ends a scan: resets the text and count, stops the wheel, and 400 ms later starts the
	     * collapse chain of the scanning bar.
	     */
	    private static Runnable mStopTextScan = new Runnable() {
	        public void run() {
	        	try{
	        		TextView scanningText = (TextView) act.findViewById(R.id.id_game_scanning_text);
	        		scanningText.setText(R.string.ad_game_empty);
	        		TextView headerNum = (TextView) act.findViewById(R.id.id_game_header_text_num_children);
	        		headerNum.setText(Integer.toString(data.size()));
	        		mHandler.post(GameBoosterDialog.mscan_stop_spin);
	        		mHandler.postDelayed(GameBoosterDialog.mUpdateHideScan1, 400);
	        		mHandler.removeCallbacks(mStopTextScan);
	        	}catch(Exception e){}
	        }
	    };
	    
	    /**
	     * Restores the scanning bar to the height recorded by mUpdateHideScan1 before a rescan.
	     */
	    private static Runnable mUpdateUnhideScan = new Runnable() {
	        public void run() {
	        	try{
	        		LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
	        		LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
	            	relParam.height = initialScanHeight;
	            	linScan.setLayoutParams(relParam);
	            	linScan.setVisibility(LinearLayout.VISIBLE);
	            	
	            	TextView scanningText = (TextView) act.findViewById(R.id.id_game_scanning_text);
	        		scanningText.setText(R.string.ad_game_empty);
	        		mHandler.removeCallbacks(mUpdateUnhideScan);
	        	}catch(Exception e){}
	        }
	    };
	    
	    /**
	     * Recorded once from the bar's laid-out height the first time it collapses, and reused
	     * afterwards so later collapses and restores use the full height.
	     */
	    static int initialScanHeight = 0;
	    /**
	     * Collapse chain with integer steps 100 ms apart: for a recorded height of 200 the bar
	     * goes 150, 100, 50 and finally 0 and GONE.
	     */
	    private static Runnable mUpdateHideScan1 = new Runnable() {
	        public void run() {
	        	try{
	        		LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
	        		LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
	        		if(initialScanHeight==0){
	        			initialScanHeight = linScan.getHeight();
	        		}
	            	relParam.height = initialScanHeight*3/4;
	            	linScan.setLayoutParams(relParam);
	            	mHandler.postDelayed(GameBoosterDialog.mUpdateHideScan2, 100);
	            	mHandler.removeCallbacks(mUpdateHideScan1);
	        	}catch(Exception e){}
	        }
	    };
	    private static Runnable mUpdateHideScan2 = new Runnable() {
	        public void run() {
	        	try{
	        		LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
	        		LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
	            	relParam.height = initialScanHeight/2;
	            	linScan.setLayoutParams(relParam);
	            	mHandler.postDelayed(GameBoosterDialog.mUpdateHideScan3, 100);
	            	mHandler.removeCallbacks(mUpdateHideScan2);
	        	}catch(Exception e){}
	        }
	    };
	    private static Runnable mUpdateHideScan3 = new Runnable() {
	        public void run() {
	        	try{
	        		LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
	        		LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
	            	relParam.height = initialScanHeight/4;
	            	linScan.setLayoutParams(relParam);
	            	mHandler.postDelayed(GameBoosterDialog.mUpdateHideScan4, 100);
	            	mHandler.removeCallbacks(mUpdateHideScan3);
	        	}catch(Exception e){}
	        }
	    };
	    private static Runnable mUpdateHideScan4 = new Runnable() {
	        public void run() {
	        	try{
	        		LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
	        		LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
	            	relParam.height = 0;
	            	linScan.setLayoutParams(relParam);
	            	linScan.setVisibility(LinearLayout.GONE);
	            	// With no games found, the empty view gets a different string from the one
	            	// shown during scanning.
	            	if(data.size()<=0)
	            		((TextView)act.findViewById(R.id.game_empty)).setText(R.string.ad_game_empty_null);
	            	mHandler.removeCallbacks(mUpdateHideScan4);
	        	}catch(Exception e){}
	        }
	    };
	    
	    private static Runnable mscan_start_spin = new Runnable() {
	        public void run() {
	        	try{
	        		// Only resets and spins when idle, so repeated posts from onCreate and refresh
	        		// do not restart the wheel.
	        		if(!mProgressWheel_scanning.isSpinning){
	        			mProgressWheel_scanning.resetCount();
	        			mProgressWheel_scanning.spin();
	        		}
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	        	mHandler.removeCallbacks(mscan_start_spin);
	        }
	    };
	    
	    private static Runnable mscan_stop_spin = new Runnable() {
	        public void run() {
	        	try{
	        		mProgressWheel_scanning.stopSpinning();
					mProgressWheel_scanning.resetCount();
					
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	        	try{
	        		mHandler.removeCallbacks(mscan_stop_spin);
	        	}catch(Exception e){}
	        }
	    };
	    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; the transparent background and
		// cleared dim flag let the activity behind show through.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
		setContentView(R.layout.gb_game_booster_dlayout);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Set before any Runnable is posted, because they look up views through act.
		act = this;
		cont = this;
		
		data = new ArrayList<GameInfoItem>();
		swipeListView = (ListView) findViewById(R.id.gbd_game_list);
		mProgressWheel_scanning = (ProgressWheel) findViewById(R.id.id_game_progresswheel_scanning);
		
		manager = cont.getPackageManager();
		// The adapter holds the same list object as data.
		adapter = new SwipeListGameAdapterTransparent(cont, data);
	    
	    font_xolonium = Typeface.createFromAsset(cont.getAssets(),TF_PATH_XOLONIUM);
		font_digital = Typeface.createFromAsset(cont.getAssets(),TF_PATH_DIGITAL);
		
		TextView scanningText = (TextView) findViewById(R.id.id_game_scanning_text);
		scanningText.setTypeface(font_xolonium);
		TextView headerTitle = (TextView) findViewById(R.id.id_game_header_title);
		headerTitle.setTypeface(font_xolonium);
		headerTitle.setText(R.string.gb_game_swipe_to_launch);
		
		TextView headerNum = (TextView) findViewById(R.id.id_game_header_text_num_children);
		headerNum.setTypeface(font_digital);
		
		swipeListView.setAdapter(adapter);

		
		mHandler.post(mscan_start_spin);
		scanningText.setText(R.string.ad_game_empty);
		
		new ListAppTask().execute();
		
		// setFinishOnTouchOutside exists only from API 11, hence the version check and @TargetApi.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			setFinishOnTouchOutside(false);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
	    switch(keycode) {
	        // Back is consumed here; the transition is overridden after finish so closing slides
	        // the same way as opening.
	        case KeyEvent.KEYCODE_BACK:
	        	try{
	        		finish();
	        		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
	        	}catch(Exception ex){}
	            return true;
	    }
	    return false;
	}
	
	@Override
	public void onBackPressed() {	
        finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        super.onBackPressed();
	};
	
	private void fillPack_Sum(){
		
		
		String[] all = cont.getResources().getStringArray(R.array.game_list);
		String[] allSaved = cont.getResources().getStringArray(R.array.game_list_pro);
		
		// Entries are "packagePrefix#summary"
		for(int i=0;i<allSaved.length;i++){
			try{
				// An entry without '#' throws on items[1] and is skipped; a repeated prefix
				// overwrites the earlier summary.
				String[] items = allSaved[i].split("#");
				packBeg_summary.put(items[0], items[1]);
			}catch(Exception e){}
		}
	}

	@Override
	public void onPause() {
		
		super.onPause();
	}

	@Override
	public void onResume() {
		// Rescans before the base resume work only when a swipe has set needRefresh.
		refresh();
		super.onResume();
	}

	private void refresh() {
		if(needRefresh){
			mHandler.post(mUpdateUnhideScan);
			// Puts the plain adapter back on the list; the task's onPostExecute wraps it again
			// once results arrive.
			swipeListView.setAdapter(adapter);
			
			mHandler.post(mscan_start_spin);
			needRefresh = false;
			new ListAppTask().execute();
		}
	}

	@Override
	public void deleteItem(int position) {
		// Caller must pass a valid index into data; the adapter is told to redraw right away.
		data.remove(position);
		adapter.notifyDataSetChanged();
	}

	private void setAnimateAdapters() {

		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(adapter);
		animAdapter.setAbsListView(swipeListView);
		swipeListView.setAdapter(animAdapter);
	}

	/**
	 * Each dismissed position launches its item; with several, the toast names the last one
	 * iterated, the lowest position. needRefresh makes the next onResume rescan.
	 */
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
		needRefresh = true;
		String bPerc = "23%";
		String appName = "";
		
		for (int position : reverseSortedPositions) {
			bPerc = getPercFromSummary(data.get(position).summary);
			data.get(position).Launch();
			appName = data.get(position).appName;
        }
		
		mHandler.post(mUpdateTextNum);
		
		Toast.makeText(cont, appName+" "+cont.getResources().getString(R.string.gb_game_toast_boosted)+" " + bPerc, Toast.LENGTH_LONG).show();
	}

	private String getPercFromSummary(String summ) {
		// Example: "Boost 10-20%" gives "Boost 10-20", then ["Boost 10", "20"], so 20 goes to
		// getRand; a non-numeric upper bound keeps "24%".
		String[] s = summ.split("%")[0].split("-");
		String ret = "24%";
		try{
		ret = getRand(Integer.parseInt(s[1]));
		}catch(NumberFormatException nume){}
		return ret;
	}
	
	String getRand(final int m) {
		
        // i ranges 0 to 6, so for m = 20 the result is one of "14%" to "20%".
        final int i = new Random().nextInt(7);
        return  Integer.toString(m-i)+"%";
        
    }
	
	public class ListAppTask extends AsyncTask<Void, Void, List<GameInfoItem>> {

		
		@Override
		protected List<GameInfoItem> doInBackground(Void... arg0) {
			
			Resources gb_res = cont.getResources();
			
			// This local list shadows the static data, so the background thread never changes the
			// list the adapter is drawing.
			List<GameInfoItem> data = new ArrayList<GameInfoItem>();
			
			// Rebuilt on every scan; the map keeps earlier entries and overwrites matching
			// prefixes.
			fillPack_Sum();
			
			List<ApplicationInfo> packages = manager.getInstalledApplications(0);
			for (int i = 0; i < packages.size(); i++) {
				ApplicationInfo pack = packages.get(i);
				// Skips packages with FLAG_SYSTEM set and two fixed package names.
				if(!isSystemPackage(pack) && !(pack.packageName.equals("com.fensator.opt")) && !(pack.packageName.equals("android"))){
					// Packages with no launcher intent are left out.
					if(manager.getLaunchIntentForPackage(pack.packageName)==null){
						continue;
					}
					
					
					String summ = getSumm(pack.packageName);

					// A null summary means neither a known prefix nor the saved list matched, so
					// the package is not listed.
					if(summ!=null){
						try {
							ApplicationInfo appInfo;
							appInfo = manager.getApplicationInfo(pack.packageName, 0);
							
							String appName = appInfo.loadLabel(manager).toString();
							
							Drawable appIcon;
						    try{
						        appIcon = appInfo.loadIcon(manager);
						        }catch(Exception | Error e) {
						        	appIcon = cont.getResources ().getDrawable(R.drawable.def_app_icon);
						    }
						    
						    boolean isalreadyboosted  = false;
						    // isAlreadyBoosted returns false, so the flag stays false and the
						    // summary is kept.
						    if(isAlreadyBoosted()){
						    	isalreadyboosted = true;
						    	summ = gb_res.getString(R.string.gb_game_toast_boosted_summary);
						    }

							GameInfoItem item = new GameInfoItem(cont,act,appName,pack.packageName,summ, appIcon,0L,true,isalreadyboosted, false);
							data.add(item);
							
						} catch (Exception e1) {
						}
					}
				}
			}
			Collections.sort(data, sAppNameComparator);
			return data;
		}
		
		

		@Override
		protected void onPostExecute(List<GameInfoItem> result) {
			// Here data is the static field again, filled in place for the adapter on the UI
			// thread.
			data.clear();
			data.addAll(result);
			adapter.notifyDataSetChanged();
			// The swipe wrapper is set first, then setAnimateAdapters sets its own wrapper on the
			// list.
			setSwipeDismissAdapter();
			setAnimateAdapters();
			
			// Starts the end-of-scan sequence: count update, wheel stop and bar collapse.
			mHandler.post(mStopTextScan);
			
			String gList = null;
			SharedPreferences pref = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);

			// Example: packages a and b give "a@@b@@", trimmed to "a@@b"; an empty result stays
			// null.
			gList = (!data.isEmpty()) ? "" : null;
			for (int i = 0; i < data.size(); i++) {
				gList += data.get(i).packageName;
				gList += "@@";
			}
			if(gList!=null){
				if(gList.length()>2)
					gList = gList.substring(0, gList.length() -2);
			}
			// Saving null when empty leaves getSumm's saved-list fallback with nothing to match on
			// the next scan.
			pref.edit().putString("gb_gamelist", gList).commit();
			
		}

	}

	private void setSwipeDismissAdapter() {
		// Swipe dismiss calls back onDismiss on this activity; the front and back view ids come
		// from the row layout.
		SwipeDismissAdapter swipeAdapter= new SwipeDismissAdapter(adapter, this);
		swipeAdapter.setAbsListView(swipeListView);
		swipeAdapter.setIsParentHorizontalScrollContainer(true);
		swipeAdapter.setFrontViewResId(R.id.front);
		swipeAdapter.setBackLTViewResId(R.id.backTextLeft);
		swipeAdapter.setBackRTViewResId(R.id.backTextRight);
		swipeAdapter.setMoveDirection(0);
		
		// The empty view shows when the wrapped adapter has no rows.
		swipeListView.setEmptyView(findViewById(R.id.game_empty));
		swipeListView.setAdapter(swipeAdapter);
		
	}

	/**
	 * Stops then starts the service, so a running instance is restarted; a failed stop is ignored.
	 */
	void startGBService(){
		Intent i = new Intent(cont, GB_GameDetectService.class);
		try{
			cont.stopService(i);
		}catch(Exception e){}
		cont.startService(i);
	}
	
	private boolean isAlreadyBoosted() {
		return false;
	}
	
	/**
	 * Scales by densityDpi / 160 and truncates: 10 dp at 240 dpi gives 15 px.
	 */
	public int convertDpToPixel(float dp){
	    Resources resources = getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return (int) px;
	}
	
	private boolean isSystemPackage(ApplicationInfo pkgInfo) {
	    // True when the FLAG_SYSTEM bit is set in the application's flags.
	    return (pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
	
	// Known package prefixes first, then the previously saved game list
	private String getSumm(String pack){
		
		// Keys are tried in HashMap order, so if two prefixes both match a package, which summary
		// is returned is not fixed.
		Object[] keys= packBeg_summary.keySet().toArray();
		try{
		for(int k=0;k<keys.length;k++){
			if(pack.startsWith(keys[k].toString())){
				return packBeg_summary.get(keys[k].toString());
			}
		}
		
		String str = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE).getString("gb_gamelist", null);
		if(str!=null){
			for(String s: str.split("@@")){
				// A package saved by an earlier scan gets the fixed summary "Boost 10-20%", which
				// onDismiss turns into a 14% to 20% toast.
				if(s.equals(pack))
					return "Boost 10-20%";
			}
		}
		}catch(Exception e){}
		
		return null;
		
	}
	
}

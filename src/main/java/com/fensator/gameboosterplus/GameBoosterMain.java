/*
 * Lists installed, launchable, non-system apps whose package name starts with a prefix from a
 * resource array, or that a previous scan saved in preferences, and shows them in a swipe list
 * where swiping an item launches it and toasts a random percentage. ListAppTask builds the list
 * off the UI thread; onPostExecute copies it into the static data list, wraps the adapter and
 * posts a chain of static Runnables on mHandler. That chain stops the spinner and collapses the
 * scanning panel in steps. The static act, data and pw_scanning fields are shared with those
 * Runnables and must be set in onCreate before anything is posted. A boost click stores a
 * timestamp, and the boosted state holds for the rest of that calendar day.
 */
package com.fensator.gameboosterplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

public class GameBoosterMain extends SherlockFragmentActivity implements OnDismissCallback, ContextualUndoAdapter.DeleteItemCallback{

	private SwipeListGameAdapter adapter;
	private ListView swipeListView;
	/**
	 * Set by a swipe or a boost click; refresh(), called from onResume, rescans only while it is
	 * true and then clears it.
	 */
	public static boolean needRefresh = false;
	/**
	 * Static reference the static Runnables use to find views; assigned in onCreate.
	 */
	static Activity act;
	Button btn_add;
	Button btn_rbooster;
	Context cont;
	public static SlidingMenu menu;
	PackageManager pManager;
	private SharedPreferences prefs;

	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	Typeface font_xolonium = null;
	/**
	 * Maps a package-name prefix to its summary text; filled by fillPack_Sum at the start of every
	 * scan, and later scans overwrite the same keys.
	 */
	Map<String, String> packBeg_summary = new HashMap<String, String>();

	static final String TF_PATH_DIGITAL = "fonts/digital.ttf";
	Typeface font_digital = null;
	/**
	 * Preference key holding the millisecond time of the last boost click; isAlreadyBoosted
	 * compares it with today.
	 */
	private final String SAVE_IS_BOOSTED = "saveisboosted";
	private static ProgressWheel pw_scanning;
	/**
	 * Preference key for the "@@"-joined package names from the last scan; getSumm reads it so a
	 * package found once stays listed.
	 */
	public static final String GAME_LIST = "gb_gamelist";

	/**
	 * Static list shared with the adapter and the Runnables; onPostExecute clears and refills it
	 * in place rather than assigning a new list.
	 */
	private static List<GameInfoItem> data;
	/**
	 * Orders items by appName with a default-locale Collator; it casts both arguments, so only
	 * GameInfoItem lists may be sorted with it.
	 */
	private static final Comparator<Object> sAppNameComparator = new Comparator<Object>() {
		private final Collator collator = Collator.getInstance();

		public int compare(Object first, Object second) {
			GameInfoItem insApp1 = (GameInfoItem)first;
			GameInfoItem insApp2 = (GameInfoItem)second;

			return collator.compare(insApp1.appName, insApp2.appName);
		}
	};

    /**
     * Splits each game_list_pro entry at '#', e.g. "com.foo#Boost 15-25%" gives key "com.foo" and
     * summary "Boost 15-25%"; an entry without '#' throws inside the try and is skipped, and parts
     * after a second '#' are dropped.
     */
    private void fillPack_Sum() {
		Resources res = cont.getResources();
		String[] liteLst = res.getStringArray(R.array.game_list);
		String[] prSaved = res.getStringArray(R.array.game_list_pro);	

		// each entry is "packagePrefix#summary"
		for(int i = 0; i < prSaved.length; i++) {
			try {
				String[] items = prSaved[i].split("#");
				packBeg_summary.put(items[0], items[1]); 
			} catch(Exception e) {}
		}
	}

	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that
	 * initialises this class.
	 */
	static Handler mHandler = new Handler();
	/**
	 * Updates the header count after a swipe; removeCallbacks drops duplicate pending posts, and
	 * any exception, such as a null act, is swallowed.
	 */
	private static Runnable mUpdateTextNum = new Runnable() {
		public void run() {
			try {
				TextView headerNum = (TextView) act.findViewById(R.id.id_game_header_text_num_children);
				headerNum.setText(Integer.toString(data.size()));

				mHandler.removeCallbacks(mUpdateTextNum);
			} catch(Exception e){}
		}
	};

	/**
	 * Runs when a scan ends: it resets the text and count, stops the spinner, then starts the
	 * collapse chain 400 ms later.
	 */
	private static Runnable mStopTextScan = new Runnable() {
		public void run() {
			try {
				TextView tvScan = (TextView) act.findViewById(R.id.id_game_scanning_text);
				tvScan.setText(R.string.ad_game_empty);		
				TextView headerNum = (TextView) act.findViewById(R.id.id_game_header_text_num_children);
				headerNum.setText(Integer.toString(data.size()));
				mHandler.post(mscan_stop_spin);
				mHandler.postDelayed(mUpdateHideScan1, 400);
				mHandler.removeCallbacks(mStopTextScan);
			} catch(Exception e){}
		}
	};

	/**
	 * Reopens the scanning panel at the height the first collapse step recorded, before a rescan.
	 */
	private static Runnable mUpdateUnhideScan = new Runnable() {
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				relParam.height =  initialScanHeight; 
				linScan.setLayoutParams(relParam);
				linScan.setVisibility(View.VISIBLE);
				TextView tvScan = (TextView) act.findViewById(R.id.id_game_scanning_text);
				tvScan.setText(R.string.ad_game_empty);
				mHandler.removeCallbacks(mUpdateUnhideScan);
			} catch(Exception e){}
		}
	};

	/**
	 * Panel height measured once by the first collapse step; with 200 px the steps set 150, 100,
	 * 50 and then 0.
	 */
	static int initialScanHeight = 0;
	/**
	 * First collapse step: it records the full height only while still 0, so later scans reuse it,
	 * then shrinks the panel to three quarters.
	 */
	private static Runnable mUpdateHideScan1 = new Runnable() {
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if(initialScanHeight == 0)
					initialScanHeight = linScan.getHeight();
				relParam.height =  initialScanHeight * 3 / 4; 
				linScan.setLayoutParams(relParam);
				mHandler.postDelayed(mUpdateHideScan2, 100);
				mHandler.removeCallbacks(mUpdateHideScan1);
			} catch(Exception e){}
		}
	};

	/**
	 * Second step, half height, then it schedules the third 100 ms later.
	 */
	private static Runnable mUpdateHideScan2 = new Runnable() {
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				relParam.height =  initialScanHeight / 2; 
				linScan.setLayoutParams(relParam);
				mHandler.postDelayed(mUpdateHideScan3, 100);
				mHandler.removeCallbacks(mUpdateHideScan2);
			} catch(Exception e){}
		}
	};

	/**
	 * Third step, a quarter of the height, then it schedules the last step.
	 */
	private static Runnable mUpdateHideScan3 = new Runnable() {
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);			
				relParam.height =  initialScanHeight / 4; 
				linScan.setLayoutParams(relParam);
				mHandler.postDelayed(mUpdateHideScan4, 100);
				mHandler.removeCallbacks(mUpdateHideScan3);
			} catch(Exception e){}
		}
	};

	/**
	 * Last step: it hides the panel and, when the scan found nothing, switches the empty view to
	 * its no-items text.
	 */
	private static Runnable mUpdateHideScan4 = new Runnable() {
		public void run() {
			try {
				LinearLayout linScan = (LinearLayout) act.findViewById(R.id.id_game_scanning_lin_layout);
				LinearLayout.LayoutParams relParam = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);			
				relParam.height = 0;
				linScan.setLayoutParams(relParam);
				linScan.setVisibility(View.GONE);
				if(data.size() <= 0) {
					TextView emptyText = (TextView) act.findViewById(R.id.game_empty);
					emptyText.setText(R.string.ad_game_empty_null);
				}
				mHandler.removeCallbacks(mUpdateHideScan4);
			} catch(Exception e){}
		}
	};

	/**
	 * Starts the wheel only when it is not already spinning, so repeated posts do not reset a
	 * running spin.
	 */
	private static Runnable mscan_start_spin = new Runnable() {
		public void run() {
			try {
				if(!pw_scanning.isSpinning) {
					pw_scanning.resetCount();
					pw_scanning.spin();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			mHandler.removeCallbacks(mscan_start_spin); 
		}
	};

	private static Runnable mscan_stop_spin = new Runnable() {
		public void run() {
			try {
				try {
					pw_scanning.stopSpinning();			
					pw_scanning.resetCount();
				} catch(Exception e) {
					e.printStackTrace();
				}
				mHandler.removeCallbacks(mscan_stop_spin); 
			} catch(Exception e){}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	/**
	 * Shows the panel and spinner, clears the flag before the task starts so a second resume does
	 * not launch another scan, then rescans.
	 */
	private void refresh() {
		//refresh list
		if(needRefresh) {
			mHandler.post(mUpdateUnhideScan);
			swipeListView.setAdapter(adapter);			
			mHandler.post(mscan_start_spin);			
			needRefresh = false;
			new ListAppTask().execute();
		}
	}

	/**
	 * ContextualUndoAdapter callback; position indexes the shared data list directly.
	 */
	public void deleteItem(int position) {
		data.remove(position);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Wraps the plain adapter in a bottom-in swing animation and sets it on the list view.
	 */
	private void setAnimateAdapters() {
		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(adapter);
		animAdapter.setAbsListView(swipeListView);
		swipeListView.setAdapter(animAdapter);
	}

	/**
	 * Launches each dismissed item; the toast uses the name and percentage of the last position
	 * processed. needRefresh makes the list rebuild on return, and the item stays in data.
	 */
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
		String appName = "";
		String bPerc = "20%";
		needRefresh = true;
		for (int position : reverseSortedPositions) {
			bPerc = getPercFromSummary(data.get(position).summary);
			data.get(position).Launch();
			appName = data.get(position).appName;
		}
		mHandler.post(mUpdateTextNum);
		Toast.makeText(cont, appName+" "+cont.getResources().getString(R.string.gb_game_toast_boosted)+" "+bPerc, 
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Takes the upper bound of the "x-y%" range: "Boost 10-20%" becomes "Boost 10-20", then "20",
	 * then getRand(20). If the text after the dash is not a number, the result stays "20%".
	 */
	private String getPercFromSummary(String summ) {
		String[] s = summ.split("%");
		s = s[0].split("-");
		String ret = "20%";
		try {
			ret = getRand(Integer.parseInt(s[1]));
		} catch (NumberFormatException e) {		}
		return ret;
	}

	/**
	 * nextInt(11) yields 0 to 10, so the result lies between end-10 and end, e.g. getRand(28)
	 * gives 18% to 28%.
	 */
	String getRand(int end) {
		Random r = new Random();
		int rnd = r.nextInt(10 + 1);
		return Integer.toString(end - rnd) + "%"; 
	}

	/**
	 * Wraps the plain adapter so rows can be swiped off, naming the front view and the left and
	 * right back views, and sets game_empty as the empty view.
	 */
	private void setSwipeDismissAdapter() {
		SwipeDismissAdapter swipeAdapter = new SwipeDismissAdapter(adapter, this);
		swipeAdapter.setAbsListView(swipeListView);
		swipeAdapter.setIsParentHorizontalScrollContainer(true);
		swipeAdapter.setFrontViewResId(R.id.front);
		swipeAdapter.setBackLTViewResId(R.id.backTextLeft);
		swipeAdapter.setBackRTViewResId(R.id.backTextRight);
		swipeAdapter.setMoveDirection(0);
		swipeListView.setEmptyView(findViewById(R.id.game_empty));
		swipeListView.setAdapter(swipeAdapter);
	}

	/**
	 * The action-bar home button opens or closes the sliding menu instead of navigating up.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			menu.toggle(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Scans packages in doInBackground and publishes them in onPostExecute on the UI thread.
	 */
	public class ListAppTask extends AsyncTask<Void, Void, List<GameInfoItem>>{
		@Override
		protected List<GameInfoItem> doInBackground(Void... args) {
			Resources r = cont.getResources();
			// This local list shadows the static data field, so the shared list is touched only in
			// onPostExecute on the UI thread.
			List <GameInfoItem> data = new ArrayList<GameInfoItem>();
			// Refills the prefix map on the background thread; getSumm reads it later on the same
			// thread.
			fillPack_Sum();

			// add items to the listview
			List<ApplicationInfo> packages = pManager.getInstalledApplications(0);
			for(int i = 0; i < packages.size(); i++) {
				ApplicationInfo pack = packages.get(i);
				// Skips system apps, the "android" package and this app's own package.
				if (!isSystemPackage(pack) && !pack.packageName.equals("android") && !pack.packageName.equals("com.fensator.opt")) { 
					// Keeps only packages that have a launch intent, since a swipe launches the
					// app.
					if (pManager.getLaunchIntentForPackage(pack.packageName) != null) { 
						{
							// A null summary means no prefix matched and the package was not saved
							// earlier, so it is left out.
							String summ = getSumm(pack.packageName);
							if(summ != null) {
								try {
									ApplicationInfo appInfo = pManager.getApplicationInfo(pack.packageName,0);
									String appName = appInfo.loadLabel(pManager).toString();
									boolean isalreadyboosted = false;


									Drawable appIcon;
									try{
										appIcon = appInfo.loadIcon(pManager);
									} catch(Exception|Error e) {
										appIcon = cont.getResources().getDrawable(R.drawable.def_app_icon);
									}
									// When a boost happened today, every listed item gets the
									// boosted summary instead of its range.
									if (isAlreadyBoosted()) {
										isalreadyboosted = true;
										summ = r.getString(R.string.gb_game_toast_boosted_summary);
									}
									

									GameInfoItem item = new GameInfoItem(cont, act, appName, pack.packageName, summ, appIcon, 0, true, isalreadyboosted, false);
									data.add(item);
								} catch (Exception e){}
							}
						}
					}
				}
			}

			Collections.sort(data, sAppNameComparator);

			return data;
		}

		@Override
		protected void onPostExecute(List<GameInfoItem> result) {
			data.clear();
			data.addAll(result);
			adapter.notifyDataSetChanged();	
			setSwipeDismissAdapter();
			setAnimateAdapters();
			mHandler.post(mStopTextScan);

			// save the found packages as a "@@"-separated list
			String gList = null;
			if(!data.isEmpty()) gList = "";
			for (int i = 0; i < data.size(); i++) {
				gList = gList + data.get(i).packageName;
				gList = gList + "@@";
			}
			if(gList != null && gList.length() > 2)
				gList = gList.substring(0,gList.length()-2);
			prefs.edit().putString(GAME_LIST, gList).commit();
		}

	}

	int scanTextIndex = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gb_game_booster_layout);
		data = new ArrayList<GameInfoItem>();
		swipeListView = (ListView) findViewById(R.id.gb_game_list);		
		pw_scanning = (ProgressWheel)findViewById(R.id.id_game_progresswheel_scanning);
		act = this;
		cont = this;
		// Below Ice Cream Sandwich the action bar gets an explicit green background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background_color_green));
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.gb_logo));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Slides the whole window, with SampleListFragment placed into the menu frame.
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.gb_menu_frame);
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.menu_frame, new SampleListFragment())
		.commit();		

		pManager = cont.getPackageManager();
		prefs = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
		adapter = new SwipeListGameAdapter(cont, data);

		btn_rbooster = (Button)findViewById(R.id.id_button_gamebooster);
		btn_add = (Button)findViewById(R.id.id_button_add_game);

		font_xolonium = Typeface.createFromAsset(cont.getAssets(), TF_PATH_XOLONIUM); 
		font_digital = Typeface.createFromAsset(cont.getAssets(), TF_PATH_DIGITAL); 
		btn_rbooster.setTypeface(font_xolonium);
		btn_add.setTypeface(font_xolonium);

		TextView scanningText = (TextView) findViewById(R.id.id_game_scanning_text);
		scanningText.setTypeface(font_xolonium);
		TextView headerTitle = (TextView) findViewById(R.id.id_game_header_title);
		headerTitle.setTypeface(font_xolonium);
		TextView headerNum = (TextView) findViewById(R.id.id_game_header_text_num_children);
		headerNum.setTypeface(font_digital);

		// If a boost already happened today, the button stays hidden and the detection service is
		// restarted.
		if(isAlreadyBoosted()) {
			btn_rbooster.setVisibility(View.GONE);
			startGBService();
		} else btn_rbooster.setVisibility(View.VISIBLE);

		btn_rbooster.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Stores the click time and restarts the service; refresh() then rescans because
				// needRefresh is set, and the items show the boosted summary.
				needRefresh = true;
				prefs.edit().putLong(SAVE_IS_BOOSTED, Calendar.getInstance().getTime().getTime()).commit();
				btn_rbooster.setVisibility(View.GONE);
				startGBService();
				refresh();
				Toast.makeText(cont, cont.getResources().getString(R.string.ad_game_header)+" "+cont.getResources().getString(R.string.gb_game_toast_boosted)+" "+getRand(28), 
						Toast.LENGTH_LONG).show();
			}
		});

		btn_add.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Opens AddListActivity in game mode; NEW_TASK is added because it starts from the
				// Context field.
				Intent in = new Intent(cont, AddListActivity.class);
				in.putExtra(AddListActivity.ADDTYPEKEY, AddListItem.ADDTYPE_GAME);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				cont.startActivity(in);				
			}
		});

		// Initial scan: the plain adapter is shown while ListAppTask runs, and the spinner starts
		// on the next Looper pass.
		swipeListView.setAdapter(adapter);
		mHandler.post(mscan_start_spin);
		scanningText.setText(R.string.ad_game_empty);
		new ListAppTask().execute();
	}

	/**
	 * Calls finish before super, so the activity closes even when super would do otherwise.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Stops and then starts the service so it restarts; a failure to stop is ignored.
	 */
	void startGBService() {
		Intent i = new Intent(cont, GB_GameDetectService.class);
		try {
			cont.stopService(i);
		} catch (Exception e) {}
		cont.startService(i);			
	}

	/**
	 * True when the saved boost time falls on today's calendar day; a saved value of 0 means
	 * never. A saved time later than today also gives 0 days and so counts as boosted.
	 */
	private boolean isAlreadyBoosted () {
		boolean isAlrBoosted = false;
		long timeNow = Calendar.getInstance().getTime().getTime();
		long savedTime = prefs.getLong(SAVE_IS_BOOSTED, 0);

		if(savedTime != 0) {
			Date prevSavedDate = new Date(savedTime);
			Date todaysDate = new Date(timeNow);
			if(daysBetween(prevSavedDate,todaysDate) == 0)
				isAlrBoosted = true;
		}

		return isAlrBoosted;
	}

	/**
	 * Scales by densityDpi/160 and truncates, e.g. 10 dp at 480 dpi gives 30 px.
	 */
	public int convertDpToPixel(float dp){
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float px = dp * (metrics.densityDpi/160f);
		return (int) px;
	}

	private boolean isSystemPackage(ApplicationInfo pkgInfo) {
		return ((pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);       
	}

	/**
	 * The first key that prefixes the package wins, in HashMap iteration order, which is
	 * unspecified when several prefixes match. Otherwise a package from the saved list gets the
	 * fixed summary "Boost 10-20%", and anything else gets null.
	 */
	private String getSumm (String pack) {
		Object[] keys = packBeg_summary.keySet().toArray();
		try{
			for(int i = 0; i < keys.length; i++) {
				if(pack.startsWith(keys[i].toString()))
					return packBeg_summary.get(keys[i].toString());
			}
			String str = prefs.getString(GAME_LIST, null);
			String[] sa;
			if(str != null) {
				sa = str.split("@@");
				for(String s : sa) {
					if(s.equals(pack)) {
						return "Boost 10-20%";
					}
				}
			}
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Truncates to local midnight in the default time zone, so daysBetween compares dates only.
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
	 * Steps one day at a time until start is no longer before end; e.g. 23:00 one day and 01:00
	 * the next give 1, and an end date on or before the start gives 0.
	 */
	public static long daysBetween(Date startDate, Date endDate){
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
	 * True when Back should toggle the menu; false for 3 s after that, when Back finishes the
	 * activity.
	 */
	private boolean mUseBackKey = true;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && mUseBackKey) {
			mUseBackKey = false;
			menu.toggle();
			// A second press within 3 s finishes; after that run_exit lets Back toggle again.
			mHandler.postDelayed(run_exit, 3000);
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !mUseBackKey) {
			finish();
			processed = true;
		} else 
			processed = super.onKeyDown(keyCode, event);       

		return processed;    
	}

	/**
	 * Re-arms the menu-toggling Back after the 3 s window set in onKeyDown.
	 */
	final Runnable run_exit = new Runnable() {
		public void run() {
			mUseBackKey = true;
		}};

		/**
		 * Divides by 1024 per unit up to GB with one fixed decimal, e.g. 1536 gives "1.5KB" and
		 * 1610612736 gives "1.5GB". Negative sizes get no suffix, e.g. -5 gives "-5.0", and
		 * separators follow the default locale.
		 */
		public static String formatSize(long size) {
			String suffix = null;

			DecimalFormat df = new DecimalFormat();
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);

			double sizeD = size;
			if (sizeD >= 0 && sizeD < 1024) {
				suffix = "B";
			} else if (sizeD >= 1024) {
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

			StringBuilder resultBuffer = new StringBuilder(df.format(sizeD));

			if (suffix != null) resultBuffer.append(suffix);
			return resultBuffer.toString();
		}
}

/*
 * Runs a hub screen of feature buttons that each start another activity, plus a sliding side menu
 * opened from the home icon or the first back press. On Honeycomb and later it also shows card
 * fragments that flip at random. onCreate builds the layout, action bar and menu and, on a fresh
 * start, adds the cards; onStart wires the buttons; onResume starts the repeating mUpdate
 * runnable, which onPause and onDestroy cancel. Each mUpdate tick calls flipMicrosoft, which draws
 * a number and posts a one-shot runnable; that runnable calls flipCard, which swaps one card for a
 * new copy under a flip animation. All timing goes through mHandler.
 */
package com.fensator.opt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fensator.appshare.AppShareMain;
import com.fensator.backup.BackupMain;
import com.fensator.bat.Battery;
import com.fensator.clean.CleanerPlus;
import com.fensator.fcl.FCLMain;
import com.fensator.network.NetworkRestart;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Random;

/**
 * The lint annotations only silence API-level warnings; the Honeycomb-only card work is guarded at
 * runtime by SDK_INT checks in onCreate, onStart and flipMicrosoft.
 */
@SuppressLint("NewApi")
@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
public class OptMain extends SherlockFragmentActivity {
	/**
	 * This is the name of the SharedPreferences file. The key constants below are stored in it,
	 * and it is opened in private mode.
	 */
	public static final String prefName = "gamebooster_pref";
	public static final String HAS_RATED = "gamebooster_rated";
	public static final String FULL_FEATURES_UNLOCKED = "full_package";
	/**
	 * Launch counter kept in the prefName file; onCreate reads it with a default of 1 and writes
	 * it back plus one.
	 */
	public static final String NUM_USED = "gamebooster_numused";
	/**
	 * Static, so one reference is shared by every instance of this activity; each onCreate
	 * overwrites it, and the home button and back key toggle whichever menu was stored last.
	 */
	static SlidingMenu menu;
	/**
	 * Assigned to this activity in onCreate; the button listeners, onClick and the exit toast
	 * build their Intents and strings from it.
	 */
	Context cont = null;
	private SharedPreferences prefs;
	/**
	 * True means the next back press is the first of a pair and only opens the menu; false means a
	 * back press within the window closes the activity.
	 */
	private boolean mUseBackKey = true;
	/**
	 * Posted by onKeyDown 3000 ms after the first back press, so the double-press window closes
	 * and back goes back to opening the menu.
	 */
	final Runnable run_exit = new Runnable() {
		@Override
		public void run() {
			mUseBackKey = true;
		}
	};
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted here
	 * runs on the UI thread, where fragment transactions and view changes are allowed.
	 */
	Handler mHandler = new Handler();
	/**
	 * Repeating driver of the card animation: each run asks flipMicrosoft to schedule one flip,
	 * then reposts itself, so ticks come every 5500 ms until a removeCallbacks(mUpdate) stops it.
	 */
	private Runnable mUpdate = new Runnable() {
		public void run() {
				flipMicrosoft();
			mHandler.postDelayed(mUpdate, 5500);
		}
	};
	/**
	 * Each of these one-shot runnables flips the one card tied to its number in flipCard;
	 * flipMicrosoft posts them with a 2000 ms delay.
	 */
	private Runnable mUpdateFC = new Runnable() {
		public void run() {
			flipCard(1);
			// Drops any other queued post of this same runnable, so a card that was scheduled more
			// than once flips once and the leftover posts are discarded.
			mHandler.removeCallbacks(mUpdateFC);
		}
	};
	private Runnable mUpdateBat = new Runnable() {
		public void run() {
			flipCard(9);
			mHandler.removeCallbacks(mUpdateBat);
		}
	};
	private Runnable mUpdateGB = new Runnable() {
		public void run() {
			flipCard(2);
			mHandler.removeCallbacks(mUpdateGB);
		}
	};
	private Runnable mUpdateUN = new Runnable() {
		public void run() {
			flipCard(3);
			mHandler.removeCallbacks(mUpdateUN);
		}
	};
	private Runnable mUpdateCL = new Runnable() {
		public void run() {
			flipCard(4);
			mHandler.removeCallbacks(mUpdateCL);
		}
	};
	private Runnable mUpdateBK = new Runnable() {
		public void run() {
			flipCard(5);
			mHandler.removeCallbacks(mUpdateBK);
		}
	};
	private Runnable mUpdateAPP = new Runnable() {
		public void run() {
			flipCard(6);
			mHandler.removeCallbacks(mUpdateAPP);
		}
	};
	private Runnable mUpdateADB = new Runnable() {
		public void run() {
			flipCard(7);
			mHandler.removeCallbacks(mUpdateADB);
		}
	};
	private Runnable mUpdateNet = new Runnable() {
		public void run() {
			flipCard(8);
			mHandler.removeCallbacks(mUpdateNet);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Honeycomb layout holds the frames the card fragments go into; older devices get the
		// plain layout, and the card code below is never reached for them.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			setContentView(R.layout.opt_main_honey);
		} else {
			setContentView(R.layout.opt_main);
		}
		// On versions before Ice Cream Sandwich the action bar gets the green background drawable;
		// newer versions keep the theme's bar.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background_color_green));
		}
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.opt_logo));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Cards are added only on a fresh create: after a recreation the platform FragmentManager
		// restores the fragments it already had, and adding them again would stack a second card
		// in each frame.
		if (savedInstanceState == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			initViews();
		}
		cont = this;
		prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.app_menu_frame);
		// The side menu list goes in through the support FragmentManager of
		// SherlockFragmentActivity, while the cards use the platform getFragmentManager; the two
		// managers keep separate fragment sets.
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MainMenuListFragment()).commit();
		/* all features unlocked */
		prefs.edit().putBoolean(FULL_FEATURES_UNLOCKED, true).commit(); 
		// With no stored value the count reads as 1 and is saved as 2; a later launch turns 2 into
		// 3. Each commit() writes to disk before returning.
		prefs.edit().putLong(NUM_USED, prefs.getLong(NUM_USED, 1) + 1).commit();
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		// The home icon, shown as an up arrow by setDisplayHomeAsUpEnabled, opens or closes the
		// sliding menu instead of navigating up.
		case android.R.id.home:
			menu.toggle();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// First back press: show the exit hint, toggle the menu, and arm the double-press window
		// by clearing mUseBackKey.
		if (keyCode == KeyEvent.KEYCODE_BACK && mUseBackKey) {
			Toast.makeText(cont, cont.getResources().getString(R.string.exit_toast), Toast.LENGTH_SHORT).show();
			mUseBackKey = false;
			menu.toggle();
			// Only a second back press within these 3000 ms reaches the finish branch; after that
			// run_exit sets the flag back to true.
			mHandler.postDelayed(run_exit, 3000);
			return false;
		}
		// Second back press inside the window closes the activity and consumes the event; all
		// other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !mUseBackKey) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("NewApi")
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onStart() {
		// onStart runs on every return to the foreground, so the listeners are set again each
		// time. onResume drops this post of mUpdate and posts it again, so one cycle runs.
		super.onStart();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mHandler.postDelayed(mUpdate, 100);
		}
		/* button action */
		try {
			// findViewById returns null when the current layout has no such id, so
			// setOnClickListener would throw a NullPointerException; the catch turns that, or a
			// cast failure, into a "failed" toast and goes on to the next button.
			Button btn1 = (Button) findViewById(R.id.buttonFCL);
			btn1.setOnClickListener( new View.OnClickListener(){
				public void onClick(View view) {
					startActivity(new Intent(cont, FCLMain.class));
				}
			});
		} 		catch (Exception e) { Toast.makeText(getBaseContext(), "failed", Toast.LENGTH_LONG).show();}
		/* button action */
		try {
			Button btn1 = (Button) findViewById(R.id.buttonCleaner);
			btn1.setOnClickListener( new View.OnClickListener(){
				public void onClick(View view) {
					startActivity(new Intent(cont, CleanerPlus.class));
				}
			});
		} 		catch (Exception e) { Toast.makeText(getBaseContext(), "failed", Toast.LENGTH_LONG).show();}	
		/* button action */
		try{
			Button btn1 = (Button) findViewById(R.id.buttonAppShare);
			btn1.setOnClickListener( new View.OnClickListener(){
				public void onClick(View view) {
					startActivity(new Intent(cont, AppShareMain.class));
				}
			});
		} 		catch (Exception e) { Toast.makeText(getBaseContext(), "failed", Toast.LENGTH_LONG).show();}	
		/* button action */
		try{
			Button btn1 = (Button) findViewById(R.id.buttonBKPlus);
			btn1.setOnClickListener( new View.OnClickListener(){
				public void onClick(View view) {
					startActivity(new Intent(cont, BackupMain.class));
				}
			});
		} 		catch (Exception e) { Toast.makeText(getBaseContext(), "failed", Toast.LENGTH_LONG).show();}	
		/* button action */
		try {
			Button btn1 = (Button) findViewById(R.id.buttonBAT);
			btn1.setOnClickListener( new View.OnClickListener(){
				public void onClick(View view) {
					startActivity(new Intent(cont, Battery.class));
				}
			});
		} 		catch (Exception e) { Toast.makeText(getBaseContext(), "failed", Toast.LENGTH_LONG).show();}
		/* button action */
		try{
			Button btn1 = (Button) findViewById(R.id.buttonUnisnsPlus);
			btn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					startActivity(new Intent(cont, com.fensator.uninstaller.UninstallerMain.class));
				}
			});
		} 		catch (Exception e) { Toast.makeText(getBaseContext(), "failed", Toast.LENGTH_LONG).show();}	
		/* button action */
		try{
				Button btn1 = (Button) findViewById(R.id.buttonGB);
				btn1.setOnClickListener( new View.OnClickListener(){
					public void onClick(View view) {
						startActivity(new Intent(cont, com.fensator.gameboosterplus.GameBoosterMain.class));
					}
				});

		} 		catch (Exception e) { Toast.makeText(getBaseContext(), "failed", Toast.LENGTH_LONG).show();}
		/* button action */
		try {
			Button btn1 = (Button) findViewById(R.id.buttonNETREST);
			btn1.setOnClickListener( new View.OnClickListener(){
				public void onClick(View view) {
					startActivity(new Intent(cont, NetworkRestart.class));
				}
			});
		} 		catch (Exception e) { Toast.makeText(getBaseContext(), "failed", Toast.LENGTH_LONG).show();}
	}

	/* click handler for the feature buttons */
	public void onClick(View view) {
		// Maps the same eight button ids as the listeners in onStart to the same activities; any
		// other view id falls through the switch and nothing happens.
		switch (view.getId()) {
		case R.id.buttonFCL:
			startActivity(new Intent(cont, FCLMain.class));
			break;
		
		case R.id.buttonAppShare:
			startActivity(new Intent(cont, AppShareMain.class));
			break;
		case R.id.buttonGB:
			startActivity(new Intent(cont, com.fensator.gameboosterplus.GameBoosterMain.class));
			break;
		case R.id.buttonBKPlus:
			startActivity(new Intent(cont, BackupMain.class));
			break;
		case R.id.buttonCleaner:
			startActivity(new Intent(cont, CleanerPlus.class));
			break;
		case R.id.buttonUnisnsPlus:
			startActivity(new Intent(cont, com.fensator.uninstaller.UninstallerMain.class));
			break;
		case R.id.buttonNETREST:
			startActivity(new Intent(cont, NetworkRestart.class));
			break;
		case R.id.buttonBAT:
			startActivity(new Intent(cont, Battery.class));
			break;
		}
	}

	/* returns a random number from 1 to mx - 1 */
	int getRand(int mx) {
        Random rndGen = new Random();
        // mx must be at least 2, since nextInt throws IllegalArgumentException for a bound of 0 or
        // less; getRand(10) gives 1 to 9 and getRand(3) gives 1 or 2.
        return rndGen.nextInt(mx - 1) + 1;
	}

	private void flipMicrosoft() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// The draw from 1 to 9 picks which one-shot runnable to post: 1 FCL, 2 GB, 3
			// uninstaller, 4 cleaner, 5 backup, 6 app share, 7 ADB, 8 network, 9 battery.
			switch(getRand(10)){
			case 1:
				// The 2000 ms delay is shorter than the 5500 ms mUpdate period, so a flip normally
				// runs before the next tick schedules another.
				mHandler.postDelayed(mUpdateFC, 2000);
				break;
			case 2:
				mHandler.postDelayed(mUpdateGB, 2000);
				break;
			case 3:
				mHandler.postDelayed(mUpdateUN, 2000);
				break;
			case 4:
				mHandler.postDelayed(mUpdateCL, 2000);
				break;
			case 5:
				mHandler.postDelayed(mUpdateBK, 2000);
				break;
			case 6:
				mHandler.postDelayed(mUpdateAPP, 2000);
				break;
			case 7:
				mHandler.postDelayed(mUpdateADB, 2000);
				break;
			case 8:
				mHandler.postDelayed(mUpdateNet, 2000);
				break;
			case 9:
				mHandler.postDelayed(mUpdateBat, 2000);
				break;
			}
		}
	}
	
	/**
	 * These eight card classes are public static with the default no-argument constructor, which
	 * lets the platform FragmentManager create them again by class name when it restores the
	 * activity's fragments.
	 */
	public static class CardFrontFragmentCL extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// attachToRoot is false because the FragmentManager adds the returned view to the
			// container; attaching it here as well would add it twice.
			return inflater.inflate(R.layout.opt_frame_layout_cl, container, false);
		}
	}
	public static class CardFrontFragmentFC extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.opt_frame_layout_fcl, container, false);
		}
	}
	public static class CardFrontFragmentAPPSHARE extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.opt_frame_layout_appsh, container, false);
		}
	}
	public static class CardFrontFragmentBK extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.opt_frame_layout_bk, container, false);
		}
	}
	public static class CardFrontFragmentUN extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.opt_frame_layout_un, container, false);
		}
	}
	public static class CardFrontFragmentGB extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.opt_frame_layout_gb, container, false);
		}
	}
	public static class CardFrontFragmentNet extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.opt_frame_layout_net, container, false);
		}
	}
	public static class CardFrontFragmentBAT extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.opt_frame_layout_bat, container, false);
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	private void initViews() {
		try{
			// Each card goes into its own frame of the Honeycomb layout in a separate transaction
			// inside its own try, so a frame that cannot be filled leaves the others unaffected.
			getFragmentManager().beginTransaction().add(R.id.FrameNET, new CardFrontFragmentNet()).commitAllowingStateLoss();
		} catch (Exception e) {
		}
		try{
			getFragmentManager().beginTransaction().add(R.id.FrameAppShare, new CardFrontFragmentAPPSHARE()).commitAllowingStateLoss();
		} catch (Exception e) {
		}
		try {getFragmentManager().beginTransaction().add(R.id.FrameBackup, new CardFrontFragmentBK()).commitAllowingStateLoss();
		} catch (Exception e) {
		}
		try{ getFragmentManager().beginTransaction().add(R.id.FrameCL, new CardFrontFragmentCL()).commitAllowingStateLoss();
		} catch (Exception e) {
		}
		try { getFragmentManager().beginTransaction().add(R.id.FrameFCL, new CardFrontFragmentFC()).commitAllowingStateLoss();
		} catch (Exception e) {
		}
		try {getFragmentManager().beginTransaction().add(R.id.FrameGB, new CardFrontFragmentGB()).commitAllowingStateLoss();
		} catch (Exception e) {
		}
		try{ getFragmentManager().beginTransaction().add(R.id.FrameUNS, new CardFrontFragmentUN()).commitAllowingStateLoss();
		} catch (Exception e) {
		}
		try { getFragmentManager().beginTransaction().add(R.id.FrameBAT, new CardFrontFragmentBAT()).commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}
	
	private void flipCard(int id) {
		switch (id){		
		case 1:
			// getRand(3) is 1 or 2, so each direction has about even odds: 1 uses the right-flip
			// pair as enter and exit animations, 2 uses the left-flip pair, and the other pair
			// goes to the pop animations.
			if (getRand(3) == 1){
				try {
					// The card is replaced by a new instance of the same class, so the flip looks
					// like a card turning over onto the same face; commitAllowingStateLoss is used
					// because a flip posted shortly before onPause can still run after the state
					// is saved, and plain commit throws IllegalStateException then.
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out).replace(R.id.FrameFCL, new CardFrontFragmentFC()).commitAllowingStateLoss();
				} catch (Exception e) {};
			} else {
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_left_in, R.anim.card_flip_left_out, R.anim.card_flip_right_in, R.anim.card_flip_right_out).replace(R.id.FrameFCL, new CardFrontFragmentFC()).commitAllowingStateLoss();																			
				} catch (Exception e) {};
			}
			break;
		case 2:
			if (getRand(3) == 1){
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out).replace(R.id.FrameGB, new CardFrontFragmentGB()).commitAllowingStateLoss();
				} catch (Exception e) {};
			} else {
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_left_in, R.anim.card_flip_left_out, R.anim.card_flip_right_in, R.anim.card_flip_right_out).replace(R.id.FrameGB, new CardFrontFragmentGB()).commitAllowingStateLoss();																			
				} catch (Exception e) {};
			}
			break;
		case 3:
			if (getRand(3) == 1){
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out).replace(R.id.FrameUNS, new CardFrontFragmentUN()).commitAllowingStateLoss();
				} catch (Exception e) {};
			} else {
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_left_in, R.anim.card_flip_left_out, R.anim.card_flip_right_in, R.anim.card_flip_right_out).replace(R.id.FrameUNS, new CardFrontFragmentUN()).commitAllowingStateLoss();																			
				} catch (Exception e) {};
			}
			break;
		case 4:
			if (getRand(3) == 1){
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out).replace(R.id.FrameCL, new CardFrontFragmentCL()).commitAllowingStateLoss();
				} catch (Exception e) {};
			} else {
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_left_in, R.anim.card_flip_left_out, R.anim.card_flip_right_in, R.anim.card_flip_right_out).replace(R.id.FrameCL, new CardFrontFragmentCL()).commitAllowingStateLoss();																			
				} catch (Exception e) {};
			}
			break;
		case 5:
			if (getRand(3) == 1){
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out).replace(R.id.FrameBackup, new CardFrontFragmentBK()).commitAllowingStateLoss();
				} catch (Exception e) {};
			} else {
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_left_in, R.anim.card_flip_left_out, R.anim.card_flip_right_in, R.anim.card_flip_right_out).replace(R.id.FrameBackup, new CardFrontFragmentBK()).commitAllowingStateLoss();																			
				} catch (Exception e) {};
			}
			break;
		case 6:
			if (getRand(3) == 1){
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out).replace(R.id.FrameAppShare, new CardFrontFragmentAPPSHARE()).commitAllowingStateLoss();
				} catch (Exception e) {};
			} else {
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_left_in, R.anim.card_flip_left_out, R.anim.card_flip_right_in, R.anim.card_flip_right_out).replace(R.id.FrameAppShare, new CardFrontFragmentAPPSHARE()).commitAllowingStateLoss();																			
				} catch (Exception e) {};
			}
			break;

		case 8:
			if (getRand(3) == 1){
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out).replace(R.id.FrameNET, new CardFrontFragmentNet()).commitAllowingStateLoss();
				} catch (Exception e) {};
			} else {
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_left_in, R.anim.card_flip_left_out, R.anim.card_flip_right_in, R.anim.card_flip_right_out).replace(R.id.FrameNET, new CardFrontFragmentNet()).commitAllowingStateLoss();																			
				} catch (Exception e) {};
			}
			break;
		
		case 9:
			if (getRand(3) == 1){
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out).replace(R.id.FrameBAT, new CardFrontFragmentBAT()).commitAllowingStateLoss();
				} catch (Exception e) {};
			} else {
				try {
					getFragmentManager().beginTransaction().setCustomAnimations(R.anim.card_flip_left_in, R.anim.card_flip_left_out, R.anim.card_flip_right_in, R.anim.card_flip_right_out).replace(R.id.FrameBAT, new CardFrontFragmentBAT()).commitAllowingStateLoss();																			
				} catch (Exception e) {};
			}
			break;
		}	
	}

	private void removeFlips(){
		try { 
			getFragmentManager().beginTransaction().remove(new CardFrontFragmentNet()).commitAllowingStateLoss();
			getFragmentManager().beginTransaction().remove(new CardFrontFragmentCL()).commitAllowingStateLoss();
			getFragmentManager().beginTransaction().remove(new CardFrontFragmentFC()).commitAllowingStateLoss();
			getFragmentManager().beginTransaction().remove(new CardFrontFragmentAPPSHARE()).commitAllowingStateLoss();
			getFragmentManager().beginTransaction().remove(new CardFrontFragmentBK()).commitAllowingStateLoss();
			getFragmentManager().beginTransaction().remove(new CardFrontFragmentUN()).commitAllowingStateLoss();
			getFragmentManager().beginTransaction().remove(new CardFrontFragmentGB()).commitAllowingStateLoss();
			getFragmentManager().beginTransaction().remove(new CardFrontFragmentBAT()).commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		try {
			// Removing before posting leaves a single mUpdate post queued no matter how often
			// onStart and onResume have run, so the tick rate stays at one per 5500 ms.
			mHandler.removeCallbacks(mUpdate);
			mHandler.postDelayed(mUpdate, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		try {
			// Stops the repeating tick while the activity is not in the foreground; a one-shot
			// flip already posted is not removed and can still run up to 2000 ms later.
			mHandler.removeCallbacks(mUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		try {
			// Removes the repeating tick again before the activity is torn down, so mHandler holds
			// no pending mUpdate post for it.
			mHandler.removeCallbacks(mUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

}

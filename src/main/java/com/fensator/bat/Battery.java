/*
 * Battery saver screen: it shows the live charge level, health, temperature, voltage, technology
 * and estimated usage times from the sticky battery-changed broadcast, and one button turns the
 * saver on or off. The saver state (rubat) and the flags for what was switched off are static
 * fields. LoadShared restores them from the MyPref preferences at creation, and SaveShared writes
 * them back; its switch cases fall through, so one option also writes every later key. Starting
 * the saver restarts ScreenService (and DummyService on newer releases), appends a line to the LOG
 * preference and dims the screen. Stopping it stops those services, restores brightness and
 * rewrites all flags.
 */
package com.fensator.bat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fensator.fcl.DummyService;
import com.fensator.opt.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

/*
 * BATTERY saver main activity
 */
public class Battery extends SherlockFragmentActivity {

  // static names to save data 
  public static final String NUM_USED = "cleanerplus_numused";
  public static final String DATE1 = "date1";
  public static final String DATE2 = "date2";
  public static final String DATE3 = "date3";
  public static final String HAS_RATED = "hasrated";
  public static final String HAVECOPIED = "havecopied";
  /**
   * Preferences file that holds all state saved here; it is always opened in private mode.
   */
  public static final String prefName = "MyPref";
  /**
   * Four parallel tables of 26 keys each, indexed 0 to 25; the entries of each array share that
   * array's trailing suffix.
   */
  public static final String[] HOURARRAY =  {
    "zero",
    "one",
    "two",
    "three",
    "four",
    "five",
    "six",
    "seven",
    "eight",
    "nine",
    "ten",
    "eleven",
    "twelve",
    "thirteen",
    "fourteen",
    "fifteen",
    "sixteen",
    "seventeen",
    "eighteen",
    "nineteen",
    "twenty",
    "twentyone",
    "twentytwo",
    "twentthree",
    "twentyfour",
    "twentyfive",
  };
  public static final String[] HOURARRAY3 =  {
    "zero3",
    "one3",
    "two3",
    "three3",
    "four3",
    "five3",
    "six3",
    "seven3",
    "eight3",
    "nine3",
    "ten3",
    "eleven3",
    "twelve3",
    "thirteen3",
    "fourteen3",
    "fifteen3",
    "sixteen3",
    "seventeen3",
    "eighteen3",
    "nineteen3",
    "twenty3",
    "twentyone3",
    "twentytwo3",
    "twentthree3",
    "twentyfour3",
    "twentyfive3",
  };
  public static final String[] HOURARRAY2 =  {
    "zero2",
    "one2",
    "two2",
    "three2",
    "four2",
    "five2",
    "six2",
    "seven2",
    "eight2",
    "nine2",
    "ten2",
    "eleven2",
    "twelve2",
    "thirteen2",
    "fourteen2",
    "fifteen2",
    "sixteen2",
    "seventeen2",
    "eighteen2",
    "nineteen2",
    "twenty2",
    "twentyone2",
    "twentytwo2",
    "twentthree2",
    "twentyfour2",
    "twentyfive2",
  };
  public static final String[] HOURARRAY1 =  {
    "zero1",
    "one1",
    "two1",
    "three1",
    "four1",
    "five1",
    "six1",
    "seven1",
    "eight1",
    "nine1",
    "ten1",
    "eleven1",
    "twelve1",
    "thirteen1",
    "fourteen1",
    "fifteen1",
    "sixteen1",
    "seventeen1",
    "eighteen1",
    "nineteen1",
    "twenty1",
    "twentyone1",
    "twentytwo1",
    "twentthree1",
    "twentyfour1",
    "twentyfive1",
  };
  private static final String LICENSED = "licensed";
  private static final String LVLCHECKED = "lvlchecked";
  private static final String HAVEtoTURNDATAon = "havetoturnondata";
  /**
   * Set once by the static block below; onCreate reads these two flags to choose the brightness
   * helper.
   */
  private static boolean mOldClassAvailable;
  private static boolean mNewClassAvailable;
  public static final String FULL_FEATURES_UNLOCKED = "full_package";
  /**
   * Set to this activity in onCreate and used as the context for service intents and preference
   * lookups, so those calls need onCreate to have run first.
   */
  private Context cont;
  
    
  /**
   * Usage count kept in static memory. LoadShared loads it from NUMBER_USAGE, and onCreate raises
   * it by one and saves it with SaveShared(4).
   */
  private static int m_numused = 1;
  /**
   * Whether the saver is running. It is static so it outlives an activity instance, is restored
   * from runbattery in LoadShared, and is flipped by the button handler set in onStart.
   */
  private static boolean rubat = false;

  private Brightness mBrightness;

  private BroadcastReceiver batteryReceiver;

  Typeface font_xolonium = null;
  Typeface font_digital = null;
  /**
   * Persisted under havetoturnondata; within this class only LoadShared assigns it.
   */
  private static boolean havetoSetNetworkOn = false;
  private static final String RUNBattery = "runbattery";
  private static final String BLUETOOTHTurn = "bluetoothturn";
  /**
   * Set by bttogg when it turns Bluetooth off, so a later bttogg(true) turns Bluetooth back on
   * only if the saver was what switched it off.
   */
  private boolean hastoOnBT = false;
  private static boolean wifiisDisabled = false;
  private static final String HAVEtoTURNWIFIon = "havetoturnonwifi"; 
  static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
  static final String TF_PATH_DIGITAL = "fonts/digital.ttf";

  // key for the usage counter kept as int
  private String NUMBER_USAGE = "numused";

/**
 * True when the next back press should toggle the menu. It is false during the 3 second window
 * after such a press, when a back press closes the activity instead.
 */
private boolean mUseBackKey = true;
/**
 * Each checkAvailable call throws if its helper cannot be used on this device. Catching Throwable
 * also covers class-loading errors, and leaves the matching flag false.
 */
static 
  {
    try
    {
       BrightnessOld.checkAvailable();
        mOldClassAvailable = true;
    }
    catch ( Throwable t )
    {
        mOldClassAvailable = false;
    }

    try
    {
       BrightnessNew.checkAvailable();
        mNewClassAvailable = true;
    }
    catch ( Throwable t )
    {
        mNewClassAvailable = false;
    }
  }
/**
 * Posted by onKeyDown with a 3000 ms delay; it restores the menu-toggle behaviour of the back key.
 */
final Runnable run_exit  = new Runnable() {
    @Override
    public void run() {
        mUseBackKey = true;
    }
};
Handler mHandler = new Handler();

// first back press toggles the menu, a second one within 3 seconds closes the activity
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {  
// Returns true only when a second back press finishes the activity. The first press returns false,
// and other keys get the default handling.
boolean ret = false;
     if((keyCode == KeyEvent.KEYCODE_BACK ) && mUseBackKey){
         mUseBackKey = false;
         menu.toggle();
         // If three seconds pass with no further back press, run_exit sets mUseBackKey back to
         // true. For example, presses 1 s apart toggle and then finish, while presses 4 s apart
         // toggle the menu twice.
         mHandler.postDelayed(run_exit, 3000);
     }
     else if ((keyCode == KeyEvent.KEYCODE_BACK) && !mUseBackKey){
         finish();
         ret=true;
     }
     else
     ret= super.onKeyDown(keyCode, event);
     
   return ret;
}

private boolean iflicensed() {
	return true;
}
/**
 * Replaced by a new instance on each onCreate; onKeyDown and onOptionsItemSelected toggle it.
 */
public static SlidingMenu menu;
  
@Override
public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
                // The action bar home button toggles the sliding menu with animation.
                case android.R.id.home:
                        menu.toggle(true);
                        return true;
        }

        return super.onOptionsItemSelected(item);
}
  /* onCreate, runs first when activity starts: sets up the action bar, sliding menu, fonts, saver state and battery receiver
  */
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.battery);
    // Must run before anything reads rubat or m_numused, because it restores them from
    // preferences.
    LoadShared();
    cont = this;
    prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
    	
    // Below Ice Cream Sandwich the action bar gets an explicit green background drawable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
    	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background_color_green));
    }
    getSupportActionBar().setDisplayUseLogoEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.bat_logo));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
    menu = new SlidingMenu(this);
    menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    menu.setShadowWidthRes(R.dimen.shadow_width);
    menu.setShadowDrawable(R.drawable.shadow);
    menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
    menu.setFadeDegree(0.35f);
    menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
    menu.setMenu(R.layout.un_menu_frame);
    getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.menu_frame,
                            new SampleListFragment()).commit();
    
    // Both fonts load from the app's assets; setXolonium and setDigital below use these fields, so
    // this must come first.
    font_xolonium = Typeface.createFromAsset(cont.getAssets(), TF_PATH_XOLONIUM);
	font_digital = Typeface.createFromAsset(cont.getAssets(), TF_PATH_DIGITAL);
	
	setDigital(R.id.textViewlevel);
	setXolonium(R.id.textViewhealth);
	setXolonium(R.id.textViewtech);
	setXolonium(R.id.textViewtemp);
	setXolonium(R.id.textViewvolt);
	
	setXolonium(R.id.textViewcall);
	setXolonium(R.id.textViewnet);
	setXolonium(R.id.textViewaudio);
	setXolonium(R.id.textViewvideo);
	
	setXolonium(R.id.savertext);
	
	Button saverButton = (Button) findViewById(R.id.buttonbatboost);
	saverButton.setTypeface(font_xolonium);
	
	// Any BatOff or BatOn service left running is stopped on every creation, and exceptions are
	// ignored.
	Intent batOffIntent = new Intent(cont, BatOff.class);
	try {
    	stopService(batOffIntent);
    	
    	
	} catch (Exception e) {}
	
	Intent batOnIntent = new Intent(cont, BatOn.class);
	try {
    	stopService(batOnIntent);
    	
    	
	} catch (Exception e) {}
	
	
	// Prefers BrightnessNew, then BrightnessOld, else the base Brightness. If a constructor
	// throws, mBrightness stays null, and brighttogg's calls on it then fall into its catch and
	// return.
	try {
if (mNewClassAvailable){
	
	mBrightness = new BrightnessNew(this);}
else if (mOldClassAvailable)
	mBrightness = new BrightnessOld(this);
else
	mBrightness = new Brightness();
} catch (Exception e) {
	
}
	
	// SaveShared(4) falls through to case 5, so it writes the count and the Bluetooth flag
	// together. For example, a stored count of 7 is saved as 8.
	m_numused++;
	
	SaveShared(4);
	
	
	// Brings the UI and services into line with the saved state. When off, the button shows OFF on
	// red, ScreenService is stopped and brightness raised. When on, it shows ON on green and
	// ScreenService is restarted.
	if (!rubat){
		
		saverButton.setText(buttextstart);
    	saverButton.setBackgroundResource(R.drawable.button_color_red);        	
    	StopScreen();
		
		brighttogg(true);
		
    	// Case -1 writes false for every flag and then falls through into case 0 and the rest.
    	// Those cases overwrite the flags with the current field values before the commit.
    	SaveShared(-1);
	}
    	else
        {
saverButton.setText(buttextstop);
saverButton.setBackgroundResource(R.drawable.button_color_green);
       	    
       	    StartScreen();
       	    try {
				
				rubat = true;
				SaveShared(1);
						
			} catch (Exception e) {
				
			}
        	
        }
    
      // A second counter, stored as a long under NUM_USED in the same MyPref file and separate
      // from the int under numused. It starts from 1 when absent, so the first run stores 2.
      final long numused = prefs.getLong(NUM_USED, 1) + 1;
      SharedPreferences.Editor ed = prefs.edit();
      ed.putLong(NUM_USED, numused).commit();
    
    // The receiver's fields keep the last values read, and each broadcast overwrites them. All
    // view updates sit inside one try, so any exception silently skips the rest of that update.
    batteryReceiver =  new BroadcastReceiver() {
    	private
        int scale = -1;
        int level = -1;
        int voltage = -1;
        int temp = -1;
        // Default technology label, replaced by the broadcast's EXTRA_TECHNOLOGY on every
        // onReceive.
        String tech= "Li-ion";
        int health = -1;
        String healthstr;
        int source = -1;
        
        @SuppressLint("SimpleDateFormat") @Override
        public void onReceive(Context context, Intent intent) {
        	try {
        		level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        		scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        		temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            
	            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
	            health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1); 
	            tech = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
	            source = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	            // Health codes follow BatteryManager: 2 good, 3 overheat, 4 dead, 5 over voltage,
	            // and both 1 unknown and 6 unspecified failure shown as Weak. Any other value,
	            // such as 7 or -1, stays Normal.
	            healthstr = "Normal";
	            if (health == 2)
	            	healthstr = "Good";
	            else if (health == 4)
	            	healthstr = "Dead";
	            else if (health == 5)
	            	healthstr = "Over Voltage";
	            else if (health == 3)
	            	healthstr = "Over Heat";
	            else if (health == 6 || health == 1 )
	            	healthstr = "Weak";
	            
	            // Voltage arrives in millivolts and temperature in tenths of a degree. So 4150
	            // gives 4.15 V, and 312 gives 31.2, shown as 31.20 °C by the two-decimal format.
	            double v= (double) voltage / 1000;
	            double dtem= (double) temp / 10;
	            DecimalFormat df = new DecimalFormat();
                df.setMinimumFractionDigits(2);
                df.setMaximumFractionDigits(2);
	            // Charge percent, truncated: level 45 of scale 100 gives 45, and level 1 of scale
	            // 3 gives 33.
	            int percent = (int) ((double)level / scale * 100);
	            
	            // estimated remaining minutes scaled by the charge fraction
	            double d= (double) level/scale;
	            // At half charge, talk time is 0.5 * 300 = 150 minutes, shown as 2 h 30 m.
	            // Browsing is 0.5 * 4730 = 2365 minutes, shown as 39 h 25 m.
	            String call = "Avg. Talk Time: " + gethm(d * 300);
	            String audio = "Avg. Audio Playback: " + gethm(d * 560);
	            String net =  "Avg. Browsing Time: " + gethm(d * 4730);
	            String video = "Avg. Video Playback: " + gethm(d * 250);
	            TextView ct = (TextView) findViewById(R.id.textViewcall);
	    		ct.setText(call);
	    		
	    		TextView at = (TextView) findViewById(R.id.textViewaudio);
	    		at.setText(audio);
	    		
	    		TextView nt = (TextView) findViewById(R.id.textViewnet);
	    		nt.setText(net);
	    		
	    		TextView vt = (TextView) findViewById(R.id.textViewvideo);
	    		vt.setText(video);
	            
	    		// A Good or Normal reading is replaced by a label from the charge percent: above
	    		// 80 Strong, 51 to 80 Good, 21 to 50 Weak, 20 or less Weakest. For example, 65
	    		// gives Good. Other health codes keep their label.
	    		if (healthstr.equals("Good") || healthstr.equals("Normal")){
	    			if (percent > 80)
	    				healthstr = "Strong";
	    			else if (percent > 50 && percent <= 80)
	    				healthstr = "Good";
	    			else if (percent > 20 && percent <= 50)
	    				healthstr = "Weak"; 
	    			else
	    				healthstr = "Weakest";
	    			
	    		}	          
	    		
	            ImageView chargeIcon =  (ImageView) findViewById(R.id.imcharge);
	            // A plugged value above zero shows the charging icon; 0, or -1 when the extra is
	            // missing, shows the empty one.
	            if (source > 0 )
	    			chargeIcon.setImageResource(R.drawable.charg);              
	    		else
	    			chargeIcon.setImageResource(R.drawable.chargemp);
	    		
	            TextView th = (TextView) findViewById(R.id.textViewhealth);
	    		if (healthstr.length() > 0){
	    			th.setText(healthstr);
	    		}
	    		
	    		TextView tl = (TextView) findViewById(R.id.textViewlevel);
	    		// Level, temperature and voltage are written only when positive, so a missing
	    		// extra (-1) leaves the previous text in place.
	    		if (percent > 0)
	    			tl.setText(Integer.toString(percent) + "%");
	            TextView tt = (TextView) findViewById(R.id.textViewtemp);
	            if (dtem > 0.0)
	            tt.setText(df.format(dtem) + " \u00b0C");
	            
	            TextView tc = (TextView) findViewById(R.id.textViewtech);
	            if (tech.length() > 0)
	            tc.setText(tech);
	            
	            TextView tv = (TextView) findViewById(R.id.textViewvolt);
	            if (v > 0.0)
	            tv.setText(df.format(v) + " V");
	            
	            RelativeLayout batteryImage =  (RelativeLayout) findViewById(R.id.imageViewbat);
	            // Picks the battery image by percent band: 90 and up full, then 78 to 89, 58 to
	            // 77, 40 to 57, 25 to 39 and 8 to 24, and below 8 empty. For example, 45 shows
	            // batimgfifty.
	            if (percent >= 90)
	    	    	batteryImage.setBackgroundResource(R.drawable.batimgfull);
	    	    else if (percent < 90 && percent >= 78)
	    	    	batteryImage.setBackgroundResource(R.drawable.batimgeightyfive);
	    	    else if (percent < 78 && percent >= 58)
	    	    	batteryImage.setBackgroundResource(R.drawable.batimgseventy);
	    	    else if (percent < 58 && percent >= 40)
	    	    	batteryImage.setBackgroundResource(R.drawable.batimgfifty);
	    	    else if (percent < 40 && percent >= 25)
	    	    	batteryImage.setBackgroundResource(R.drawable.batimgthirtyfive);
	    	    else if (percent < 25 && percent >= 8)
	    	    	batteryImage.setBackgroundResource(R.drawable.batimgfifteen);
	    	    else if (percent < 8)
	    	    	batteryImage.setBackgroundResource(R.drawable.batimgempty);
	    	    else
	    	    	batteryImage.setBackgroundResource(R.drawable.batimgfifty);
        	}catch (Exception e){}
        }
    };
    
    // Unregistering first keeps at most one registration; if the receiver is not registered the
    // call throws and the catch ignores it. Battery-changed broadcasts are sticky, so registering
    // delivers the current state to onReceive at once.
    try {
		unregisterReceiver(batteryReceiver);
	} catch (Exception e) {}
    
    try {
    	IntentFilter filter1 =  new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver,  filter1);
	} catch (Exception e) {}
    
    
}

/**
 * Both font helpers assume the id names a TextView in the current layout and that the fonts were
 * already loaded.
 */
void setXolonium(int id){
	TextView tv = (TextView) findViewById(id);
	tv.setTypeface(font_xolonium);
}

void setDigital(int id){
	TextView tv = (TextView) findViewById(id);
	tv.setTypeface(font_digital);
}

  /**
   * On releases after Jelly Bean MR1, DummyService is stopped and started again before
   * ScreenService. For both services, stopping before starting means a running instance is
   * restarted rather than left as is.
   */
  void StartScreen(){
	
	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1){
		try {
			Intent stopi = new Intent(cont, DummyService.class);
			cont.stopService(stopi);
		} catch (Exception e) {
		}
		
		Intent mAdVanishService = new Intent(cont,DummyService.class);
		cont.startService(mAdVanishService);
	}
	
	try {	
		{
			Intent i = new Intent(cont, ScreenService.class);
			try {
				cont.stopService(i);
			} catch (Exception e) {}
			
			cont.startService(i);
		}		
    } catch (Exception e) {}
  }
  
  void StopScreen(){

	  // ScreenService is stopped three times, each time in its own try, so one failure does not
	  // skip the remaining attempts.
	  for (int i = 0; i < 3; i++) {
		  try {
			  Intent screenIntent = new Intent(cont, ScreenService.class);
			  cont.stopService(screenIntent);
		  } catch (Exception e) {}
	  }
	  
  }
  /**
   * Converts minutes to hours and minutes, truncating fractions: 150.7 gives 2 h 30 m.
   */
  private String gethm(double hm) {
	  int h = (int) (hm / 60);
	  int m = (int) (hm % 60);
	  return Integer.toString(h) + " h " + Integer.toString(m) + " m";
  }
private SharedPreferences prefs;
 
  /* save data to shared preferences */
  private void SaveShared(int opt) {
	  // We need an Editor object to make preference changes.
	  prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
	  // No case breaks before default, so each option writes its own key and every key of the
	  // cases below it. Option 1 writes runbattery, data, wifi, count and Bluetooth; 4 writes
	  // count and Bluetooth; 5 only Bluetooth. Any other value writes nothing but still commits.
	  SharedPreferences.Editor editor = prefs.edit();
	  switch (opt) {
	    case - 1:
	    	editor.putBoolean("runbattery", false);
	    	editor.putBoolean("havetoturnondata", false);
	    	editor.putBoolean("havetoturnonwifi", false);
	    	editor.putInt(NUMBER_USAGE, m_numused);
	    	editor.putBoolean(BLUETOOTHTurn, false);
	    case 0:
	    	editor.putBoolean("runbattery", rubat);
	    	editor.putBoolean("havetoturnondata", havetoSetNetworkOn);
	    	editor.putBoolean("havetoturnonwifi", wifiisDisabled);
	    	editor.putInt(NUMBER_USAGE, m_numused);
	    	editor.putBoolean(BLUETOOTHTurn, hastoOnBT);
	    case 1:
            editor.putBoolean("runbattery", rubat);	    	
	    	
	    case 2:
	    	editor.putBoolean("havetoturnondata", havetoSetNetworkOn);
	    	
	    case 3:
	    	editor.putBoolean("havetoturnonwifi", wifiisDisabled);
	    	
	    case 4:
	    	editor.putInt(NUMBER_USAGE, m_numused);
	    	
	    case 5:
	    	editor.putBoolean(BLUETOOTHTurn, hastoOnBT);
	    default:
	      break;
	  }
	  // Commit the edits!  
	  editor.commit();
  }
/*
 * Show an info dialog
 */
  public void infoDialog(String msg) {
      // Shows a dialog titled Info with a single Ok button that only dismisses it; it must be
      // called on the UI thread.
      new AlertDialog.Builder(this)
              .setIcon(R.drawable.ic_launcher)
              .setTitle("Info")
              .setMessage(msg)
              .setPositiveButton("Ok", null)
              .show();
  }
  @Override
  public void onStart() {
    super.onStart();
    // The listener is set again on every onStart, replacing the previous one. The button's own
    // text decides the action: OFF (buttextstart) means the saver is stopped, so a click starts
    // it, and any other text stops it.
    try {
		Button saverButton = (Button) findViewById(R.id.buttonbatboost);
		saverButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			 
				if (saverButton.getText().equals(buttextstart)) {
				try {
					saverButton.setText(buttextstop);	    	                	
					saverButton.setBackgroundResource(R.drawable.button_color_green);
					
					try {										
						// add as preference
								  prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
								  // The LOG string grows by one entry per start or stop. Once it
								  // exceeds 2000 characters, the first 1000 are dropped and the
								  // rest is cut to begin at the first || marker.
								  String s = prefs.getString("LOG", "");
						                // add the information to the string
						                s += "\n!! " + getDateTime() + ": Saver Started\n\n";
						                // save the data
						                SharedPreferences.Editor editor = prefs.edit();
						                if (s.length() > 2000) {
						                    s = s.substring(1000);
						                    s = s.substring(s.indexOf("||"));
						                }
						                editor.putString("LOG", s);
						                editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
			       	    
			       	    // Start path order: label and colour, log entry, restart of screen
			       	    // services, rubat set and saved, then dimming. SaveShared(1) also rewrites
			       	    // the data, wifi, count and Bluetooth keys from the static fields.
			       	    StartScreen();
						rubat = true;
						SaveShared(1);
						brighttogg(false);
						Toast.makeText(Battery.this.getBaseContext(), "Saver started!", Toast.LENGTH_LONG).show();
	        		
	        	
				} catch (Exception e) {
					e.printStackTrace();
				}
				}
				else {
	            		// rubat is saved as false before any UI or service work, so the stored
	            		// state is off even if a later step throws.
	            		rubat = false;
	            		SaveShared(1);
	            		try {
	            			saverButton.setText(buttextstart);	            			
	            			saverButton.setBackgroundResource(R.drawable.button_color_red);
	            			
	            			try {										
	    						// add as preference
	    								  prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
	    								  String s = prefs.getString("LOG", "");
	    						                // add the information to the string
	    						                s += "\n!! " + getDateTime() + ": Saver Stopped\n\n";
	    						                // save the data
	    						                SharedPreferences.Editor editor = prefs.edit();
	    						                if (s.length() > 2000) {
	    						                    s = s.substring(1000);
	    						                    s = s.substring(s.indexOf("||"));
	    						                }
	    						                editor.putString("LOG", s);
	    						                editor.commit();
	    					} catch (Exception e) {
	    						e.printStackTrace();
	    					}
	            	       	    
	            	       	    StopScreen();
	            				// Stops the same BatOff and BatOn pair that onCreate stops, then
	            				// raises brightness and rewrites every flag with SaveShared(-1).
	            				Intent batOffIntent = new Intent(cont, BatOff.class);
	            				try {
	                	        	stopService(batOffIntent);
	                	        	
	                	        	
	            				} catch (Exception e) {}
	            				
	            				Intent batOnIntent = new Intent(cont, BatOn.class);
	            				try {
	                	        	stopService(batOnIntent);
	                	        	
	                	        	
	            				} catch (Exception e) {}
	            	       	    brighttogg(true);
	                	        SaveShared(-1);
	            	       	    Toast.makeText(Battery.this.getBaseContext(), "Saver stopped!", Toast.LENGTH_LONG).show();
	            		
	            	
	            		} catch (Exception e) {
	            			e.printStackTrace();
	            		}
				}
			}
		});
	} catch (Exception e) {Toast.makeText(getBaseContext(), "Operation failed!!", Toast.LENGTH_LONG).show();}
  }
    /**
     * Each key falls back to a default when absent: the count to 1 and every flag to false.
     */
    private void LoadShared() {
        prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        m_numused = prefs.getInt(NUMBER_USAGE, 1);
        rubat = prefs.getBoolean(RUNBattery, false);
        havetoSetNetworkOn = prefs.getBoolean(HAVEtoTURNDATAon, false);
        wifiisDisabled = prefs.getBoolean(HAVEtoTURNWIFIon, false);
        hastoOnBT = prefs.getBoolean(BLUETOOTHTurn, false);
    }

@Override
public void onRestart() {
  super.onRestart();
}

@Override
public void onResume() {
  super.onResume();
}

@Override
public void onPause() {
  super.onPause();
}

@Override
public void onStop() {
  super.onStop();
}
/**
 * Button labels: ON is shown while the saver runs and OFF while it is stopped. The click handler
 * in onStart compares the current text with buttextstart.
 */
private String buttextstop = "ON";
private String buttextstart = "OFF";

/**
 * Returns the current time as Date.toString formats it in the default time zone, or an empty
 * string if that fails.
 */
private String getDateTime() {
    String dateTime = "";
    try {
        long ret = System.currentTimeMillis();
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(ret);
    Date date = cal.getTime();
    dateTime = date.toString();    	
    } catch (Exception e) {
    }
    return dateTime;
}

@Override
public void onDestroy() {
  super.onDestroy();
  try {
      // Matches the registration made in onCreate; the exception for a receiver that was never
      // registered is ignored.
      unregisterReceiver(batteryReceiver);
	} catch (Exception e) {}
}

/**
 * Reads the ConnectivityManager's private mService field by reflection and calls
 * setMobileDataEnabled(boolean) on that object. Most failures are swallowed. Only an
 * InvocationTargetException, raised when the called method itself throws, leads to trying the
 * telephony route instead.
 */
private void setMobileDataEnabledGingerplus(Context cont, boolean enable) {
    final ConnectivityManager conman =(ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            final Field iConnectivityManagerField = Class.forName(conman .getClass().getName()).getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            iConnectivityManager = iConnectivityManagerField.get(conman);
            final Class<?> iConnectivityManagerClass =
                    Class.forName(iConnectivityManager.getClass().getName());
            setMobileDataEnabledMethod =
                    iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConnectivityManager, enable);
        } catch (SecurityException e3) {
        } catch (IllegalArgumentException e2) {
        } catch (ClassNotFoundException e4) {
        } catch (NoSuchFieldException e5) {
        } catch (IllegalAccessException e6) {
        } catch (NoSuchMethodException e7) {
     } catch (InvocationTargetException e8) {
       	   
   		// The cross call is made only while justonce is true, and the flag is cleared after that
   		// call returns.
   		if (justonce) {
   			switchMobileDataEnabledGingerLess(cont, enable);
   			justonce = false;}
     }
}

/**
 * Shared by both data-switching methods; it gates their fallback calls to each other.
 */
private boolean justonce = true;

/**
 * Gets the telephony binder through the hidden getITelephony method, then calls
 * disableDataConnectivity or enableDataConnectivity on it depending on bool.
 */
private void switchMobileDataEnabledGingerLess(Context cont, boolean bool) {
    final TelephonyManager telephonyManager =(TelephonyManager)cont.getSystemService(Context.TELEPHONY_SERVICE);
    Class telephonyManagerClass = null;
    try {
        telephonyManagerClass = Class.forName(telephonyManager .getClass().getName());
    } catch (ClassNotFoundException e) {
    }
    try {
        final Method getITelephonyMethod =telephonyManagerClass.getDeclaredMethod("getITelephony");
        getITelephonyMethod.setAccessible(true);
        final Object ITelephonyStub = getITelephonyMethod .invoke(telephonyManager);
        final Class<?> ITelephonyClass =Class.forName(ITelephonyStub.getClass().getName());
        Method dataConnSwitchmethod;
        if (!bool)
            dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod(
                    "disableDataConnectivity");
        else
            dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod(
               "enableDataConnectivity");
        dataConnSwitchmethod.setAccessible(true);
        dataConnSwitchmethod.invoke(ITelephonyStub);
    } catch (SecurityException e1) {
    } catch (IllegalArgumentException e2) {
    } catch (NoSuchMethodException e3) {
    } catch (IllegalAccessException e4) {
    } catch (InvocationTargetException e5) {
   	   
   		if (justonce) {
   			setMobileDataEnabledGingerplus(cont, bool);
   			justonce = false;}
   	 }catch (ClassNotFoundException e6) {
    }
}

/**
 * Set as a side effect of setMobileDataEnabledGingerplus: the connectivity service object and the
 * method looked up on it.
 */
Object iConnectivityManager = null;
Method setMobileDataEnabledMethod = null;

/**
 * Acts only when the checkBoxbtonoff default preference is false and the device has a Bluetooth
 * adapter.
 */
public void bttogg(boolean tog) {
	SharedPreferences  pref= PreferenceManager.getDefaultSharedPreferences(cont);
	boolean checkBoxPreference = false;
	try {
		checkBoxPreference = pref.getBoolean("checkBoxbtonoff",false);
		if(!checkBoxPreference){
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        if (mBluetoothAdapter != null) {
				try {
					// Turning on happens only if hastoOnBT is set, so Bluetooth the user had off
					// stays off. Turning off sets hastoOnBT true only when the adapter was on or
					// discovering. Any adapter exception clears the flag, and SaveShared(5) then
					// stores it.
					if (tog) {
						if (hastoOnBT) {	
						mBluetoothAdapter.enable();
						hastoOnBT = false;
						}
						
					} else { 
						if (mBluetoothAdapter.isEnabled() || mBluetoothAdapter.isDiscovering()){
							mBluetoothAdapter.disable();
							hastoOnBT = true;
						}						
							
						
					}	
				} catch (Exception e) {
					hastoOnBT = false;
				}	
			
			SaveShared(5);
	        }
		}
		
	} catch (Exception e) {
		e.printStackTrace();
	}
	
}

/**
 * Does nothing when checkBoxsbonoff is true in the default preferences.
 */
public void brighttogg(boolean tog) {
	SharedPreferences  pref= PreferenceManager.getDefaultSharedPreferences(cont);
	boolean checkBoxPreference = false;
	
	try {
		checkBoxPreference = pref.getBoolean("checkBoxsbonoff",false);
	} catch (Exception e) {
		e.printStackTrace();
	}	
	if(!checkBoxPreference){
	if (!tog) {
		// Dim path: window brightness 0.35 and system brightness 89 on the 0 to 255 scale (89/255
		// is about 0.35). Both calls repeat ten times, and the first exception, for example from a
		// null mBrightness, ends the method.
		int bval = 105 - 16;
		for (int i = 0; i < 10; i++) {
			try {
				  
				mBrightness.setBrightness(0.35f);
				
				android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, (bval));
			}
				catch(Exception e){
					return;
			}	
		}
	} else {
		// Bright path: 0.6 for the window and 153 for the system setting, which is 0.6 of 255.
		int bval = 153;
		for (int i = 0; i < 10; i++) {
			try {
				mBrightness.setBrightness(0.6f);
				android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, bval);
			} catch (Exception e) {
				return;
			}
		}
	} }

}
boolean showRateAgain = true;

}

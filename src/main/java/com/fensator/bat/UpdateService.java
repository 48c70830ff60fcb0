package com.fensator.bat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

/**
 * Reacts to screen on/off reports and reschedules battery alarms, then stops itself after each
 * command.
 */
public class UpdateService extends Service {

	private String prefName = "MyPref";
	private static final String RUN_BATTERY="runbattery";
	private SharedPreferences prefs; 
	private Context cont;
	SharedPreferences pref;
	Handler mHandler = new Handler();
	Method setMobileDataEnabledMethod = null; 
	Object iConnectivityManager = null;
	private static boolean rubat;

	 
	Intent inten;

	// Constructor
	public UpdateService() {
	}

	@Override
    public void onCreate() {
        super.onCreate();
     // get Context
        this.cont = this.getApplicationContext();
    }

	/**
	 * Only acts when the intent carries "screen_state" and the "runbattery" flag in "MyPref" is
	 * true. Otherwise it falls through to stopSelf.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			
			// get Context
	        this.cont = this.getApplicationContext();
	        
			// Defaults to screen-off. This default is only used when the extra is present but
			// holds no boolean.
			boolean screenOff = true;

			if (intent != null && intent.hasExtra("screen_state")) {
				screenOff = intent.getBooleanExtra("screen_state", true);
				
				prefs = cont.getSharedPreferences(prefName, Context.MODE_PRIVATE);
				if (prefs.getBoolean(RUN_BATTERY, false)) {
					
					//Get the preferences
					SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(cont);
					
					
					// -------SCREEN ON------------------------------------------
					if (!screenOff) {
						
						//****
						//Turn on all Bat Service requests---
						prefs = cont.getSharedPreferences(prefName, Context.MODE_PRIVATE);
						// The flag is read again here, though the outer check already required it
						// to be true.
						rubat = prefs.getBoolean(RUN_BATTERY, false);
						if (rubat) {
							Intent batServIntent = new Intent(cont,
									BatOn.class);
							try {
								cont.startService(batServIntent);
							} catch (Exception e) {
								//exists nothing to do
							}
						}
						//****
						
						//Stop Battery Killer---
						Intent batOffIntent = new Intent(cont,
								BatOff.class);
						try {
							cont.stopService(batOffIntent);
						} catch (Exception e) {
							//exists nothing to do
						}
						
						//Cancel Screenoffalarm---
						Intent activate = new Intent(cont, OffAlarm.class);
		                // Built with the same component and request code 0 as the intent used when
		                // the alarm was set, so cancel matches that alarm.
		                PendingIntent offIntent = PendingIntent.getBroadcast(cont, 0, activate, 0);        
		                AlarmManager screenalarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		                try {
		                	screenalarm.cancel(offIntent);
		                } catch (Exception e) {
		                	//no need catch it
		                }
		                
		                //---
		              //DEBUG
			                //Log in Battery Use
							boolean logon = false;
							try {
								// Defaults to true, so logging is on unless the preference is
								// explicitly cleared.
								logon=settings.getBoolean("checkBoxscreenlogonoff",true);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// --LOGBAT
							if (logon) {
								try {
									// --Write to log
									// Recover the current log
									prefs = cont.getSharedPreferences(prefName, Context.MODE_PRIVATE);
									String log2 = prefs.getString("LOG", "");
									
									boolean running=prefs.getBoolean("runbattery",false);
									if (running) {
										// Add a new line for analysis later
										log2 = log2 + "|| " + getDateTime() + ": Screen ON\n";
									
										//---LOGGING
										// put the new log back
										SharedPreferences.Editor editor = prefs.edit();
										// Trim the log to keep it managable...
										if(log2.length() > 2000){
											//Trim it 
											log2 = log2.substring(1000);
											log2 = log2.substring(log2.indexOf("||"));
										}
										editor.putString("LOG", log2);
										editor.commit();
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							
						// -------Cancel Batmon
		                Intent batmon = new Intent(cont, Alarm00.class);
		                // Same request code 0 and Alarm00 target as in the screen-off branch, so
		                // this cancels the periodic alarm set there.
		                PendingIntent batIntent = PendingIntent.getBroadcast(cont, 0, batmon, 0);        
		                AlarmManager batalarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		                try {
		                	batalarm.cancel(batIntent);
		                } catch (Exception e) {
		                	//no need catch it
		                }

						// Stop Battery Killer--
						Intent batServiceIntent = new Intent(cont,
								BatService.class);
						// BatService is stopped in both branches, regardless of screen state.
						try {
							cont.stopService(batServiceIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					// -------SCREEN OFF------------------------------------------
					} else if (screenOff){
						
						//--
						// Stop Battery Killer--
						//--
						Intent batServiceIntent = new Intent(cont,
								BatService.class);
						try {
							cont.stopService(batServiceIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}

						
						//Set the screen off wait alarm --
						rubat = prefs.getBoolean(RUN_BATTERY, false);
						// Run to Save Battery
						if (rubat) {
						
							try {
								// The preference is stored as a string of milliseconds, default
								// "30000". A non-numeric value throws, and the outer catch then
								// skips setting the alarm.
								Long waitinterval = Long.parseLong(settings.getString("listprefwait","30000"));
								// activate screen off alarm
								Long currtime = 0L;
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(System.currentTimeMillis());
								Intent activate = new Intent(cont, OffAlarm.class);
								PendingIntent offIntent = PendingIntent.getBroadcast(
										cont, 0, activate, 0);
								AlarmManager screenalarm = (AlarmManager) getSystemService(ALARM_SERVICE);
								
								try {
									// Any pending OffAlarm is cancelled before rescheduling, so
									// repeated screen-off events leave one alarm.
									screenalarm.cancel(offIntent);
								} catch (Exception e1) {
								}
								try {
									currtime = calendar.getTimeInMillis() + waitinterval;
									// RTC_WAKEUP wakes the device at the absolute wall-clock time,
									// now + waitinterval.
									screenalarm.set(AlarmManager.RTC_WAKEUP,
										currtime, offIntent);
								} catch (Exception e1) {
								}
							} catch (Exception e) {
							}

						} 						
						
						//----BAT SAVE RUN---
						//get interval
						double batsaveintervalnight = Double.parseDouble(settings.getString("listprefbatsaveintnight","24"));
						double batsaveintervalday = Double.parseDouble(settings.getString("listprefbatsaveintday","3"));
						
						double actualinterval = 24;
						Calendar calendar = Calendar.getInstance();
						// Hours 0–6 and 23 count as night. All other hours use the day interval.
						if (calendar.get(Calendar.HOUR_OF_DAY) >=0 && calendar.get(Calendar.HOUR_OF_DAY) <=6) {
							//Nighttime
							actualinterval = batsaveintervalnight;
						} else if (calendar.get(Calendar.HOUR_OF_DAY) >=23) {
							//Nighttime
							actualinterval = batsaveintervalnight;
						} else {
							actualinterval = batsaveintervalday;
						}

						//could be at start of interval
						double hourspassed = 0.0833333333333333 * actualinterval;
						double currenttime = calendar.get(Calendar.HOUR_OF_DAY);
						if (currenttime + hourspassed >=0 && currenttime + hourspassed <=6) {
							//Nighttime
							actualinterval = batsaveintervalnight;
						} else if (currenttime + hourspassed >=23) {
							//Nighttime
							actualinterval = batsaveintervalnight;
						} else {
							actualinterval = batsaveintervalday;
						}
						
						calendar.setTimeInMillis(System.currentTimeMillis());
		    			Intent activate = new Intent(cont, Alarm00.class);
		    		    PendingIntent offIntent2 = PendingIntent.getBroadcast(cont, 0, activate, 0);
		    		    
		                AlarmManager screenalarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		                //cancel alarm
		                try {
		                	screenalarm.cancel(offIntent2);
		                } catch (Exception e1) {
		                	//no action
		                }
		                //start new
		                try{
		                	// Each interval unit is 5 minutes. For example, day default 3 gives 3
		                	// × 300000 = 900000 ms (15 min), and night default 24 gives 2 hours.
		                	currenttime = (long) (calendar.getTimeInMillis() + 5*60*1000*actualinterval);
		                	screenalarm.set(AlarmManager.RTC_WAKEUP,  (long) currenttime, offIntent2);
		                } catch (Exception e1) {
		                	//no action
		                }
						
		                //DEBUG
		                //Log in Battery Use
						boolean log = false;
						try {
							log=settings.getBoolean("checkBoxscreenlogonoff",true);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// --LOGBAT
						if (log) {
							try {
								// --Write to log
								// Recover the current log
								prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
								String log2 = prefs.getString("LOG", "");
								
								boolean running=prefs.getBoolean("runbattery",false);
								if (running) {
									// Add a new line for analysis later
									log2 = log2 + "|| " + getDateTime() + ": Screen OFF\n";
								
									//---LOGGING
									// put the new log back
									SharedPreferences.Editor editor = prefs.edit();
									// Trim the log to keep it managable...
									if(log2.length() > 2000){
										//Trim it 
										log2 = log2.substring(1000);
										log2 = log2.substring(log2.indexOf("||"));
									}
									editor.putString("LOG", log2);
									editor.commit();
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
		               
					} // SCREEN OFF
					
				} //Run the service check
				
			} //Has extra 
		} catch (Exception e1) {
			// The system does not restart the service after it is killed.
			return START_NOT_STICKY;
		}

		try {
			// The service does its work synchronously and stops after every command.
			stopSelf();
		} catch (Exception e2) {
			// nothing to do
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returns Date.toString() of the current time, or "" if that fails.
	 */
	private String getDateTime() {
		String date = "";
		try {
			long getTime = System.currentTimeMillis();

			// Create a calendar object that will convert the date and time
			// value in milliseconds to date.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(getTime);
			Date date2 = calendar.getTime();
			date = date2.toString();
		} catch (Exception e) {

		}
		return date;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service. Binding is not supported.
		return null;
	}

}

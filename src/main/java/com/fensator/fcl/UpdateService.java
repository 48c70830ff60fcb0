/*
 * Short-lived service started by ScreenDetect with a "screen_state" extra, and it does nothing
 * unless blocking is on. On screen-on it calls FCLMain.startBlockService. On screen-off it calls
 * FCLMain.stopBlockService, then brings the home screen to the front if the foreground app is this
 * app or a blocked package. It handles one command and then stops itself.
 */
package com.fensator.fcl;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class UpdateService extends Service {

	/**
	 * Static, so every instance shares it; fillList clears it and reloads it from "fcl_blocklist"
	 * on each check.
	 */
	private static List<String> selpackNameList = new ArrayList<String>();
	SharedPreferences pref;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A start without an intent or without the extra returns without acting.
			if (intent == null)
				return START_NOT_STICKY;
			if (!intent.hasExtra("screen_state"))
				return START_NOT_STICKY;
			
			// The default of true is never used, since the extra was checked above.
			boolean screenOff = intent.getBooleanExtra("screen_state", true);

			SharedPreferences pref = this.getSharedPreferences(
					"gamebooster_pref", Context.MODE_PRIVATE);
			boolean active = pref.getBoolean("fcl_blockeron", true);

			if (active)
			{
				if(!screenOff)
				{
					FCLMain.startBlockService(this);
				}
				else
				{
					FCLMain.stopBlockService(this);
					if(ifAVault(this))
					{	
						try{
							Intent i = new Intent();
							i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(i);
						}
						catch(Exception e){}
					}
				}
			}
			
			// If any exception occurs, stopSelf is skipped; START_NOT_STICKY keeps the system from
			// restarting the service with a null intent.
			stopSelf();
		} catch (Exception e) {
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Reads the top activity of the most recent task through getRunningTasks(1), and returns true
	 * when its package is this app or an exact entry of the block list.
	 */
	boolean ifAVault(Context context) {
		
		boolean retFlag = false;
		PackageManager pm = null;
		String foregroundAppPackageName = null;
		PackageInfo foregroundAppPackageInfo = null;		
		fillList(context);
		
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);	
		String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();	
		pm = context.getPackageManager();
		
		try {
			foregroundAppPackageInfo = pm.getPackageInfo(foregroundTaskPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		
		foregroundAppPackageName = foregroundAppPackageInfo != null ? foregroundAppPackageInfo.packageName : foregroundTaskPackageName;
		
		if(foregroundAppPackageName.equals("com.fensator.opt"))
			retFlag = true;
		else
		{	
			if(selpackNameList.contains(foregroundAppPackageName))
				retFlag = true;
		}
		
		return retFlag;
	}
	
	private void fillList(Context cont)
	{
		selpackNameList.clear();
		SharedPreferences pref = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
		String ftList = pref.getString("fcl_blocklist", null);
		
		if(ftList != null)
		{
			// One entry is added for each "@@" piece, so "a@@b" yields a and b.
			String[] arrList = ftList.split("@@");
			for(String arr_ss : arrList)
			{	
				selpackNameList.add(arr_ss);	
			}
		}
		else
			return;	
	}
}

/*
 * Holds one app's row data for the booster lists and provides static helpers that ask the system
 * to stop a package's processes, unless the package is named in a saved ignore list or is a system
 * app. Launch passes every running process through Kill and then starts this item's own package
 * from its launch intent. The ignore list is one preference string of package names joined by
 * "@@". Failures in killing or launching are caught, so neither step stops the other.
 */
package com.fensator.gameboosterplus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.List;

public class GameInfoItem
{
    public String appName;
    public String packageName;
    public String summary;
    public Drawable icon;
    public long taskSize;
    public boolean isSelected;
    public boolean isGameBooster;
    public boolean isAlreadyBoosted;
    /**
     * Kept so Launch can reach the package manager and activity manager and start the activity.
     */
    Context context;
	Activity activity;
    
	
	public GameInfoItem(Context passedContext, Activity passedActivity, 
			String appName, String packageName, String summary, 
			Drawable icon, long size, boolean isGameBooster, 
			boolean isAlreadyBoosted, boolean isSelected) 
	{
		    this.context = passedContext;
		    this.activity = passedActivity;
			this.appName	 = appName;
			this.packageName = packageName;
			this.summary	 = summary;
			this.icon		 = icon;
			this.taskSize	 = size;
			this.isSelected	 = isSelected;
			this.isGameBooster = isGameBooster;
			this.isAlreadyBoosted = isAlreadyBoosted;
	}
	
	static boolean isInIgnoreList(Context context, String packageName)
	{
		SharedPreferences prefs = context.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE); 
		String savedGameList = prefs.getString("gb_gamelist", null);
		if (savedGameList != null) 
		{
			String[] pkgNames = savedGameList.split("@@");
			for (String pkgname:pkgNames)
			{
				if (pkgname.equals(packageName))
				{
					return true;
				}
			}
		}
		
		return isSystemPackage(context, packageName);
	}
	
	/**
	 * Starts at true, so a package the package manager cannot find counts as system and is never
	 * killed; only an installed app without FLAG_SYSTEM returns false.
	 */
	private static boolean isSystemPackage(Context context, String packageName) 
	{
	    boolean isSystem = true;
	    try {
	        ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(
	                packageName, 0);
	        if ((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
	            isSystem = false;
	        }
	    } catch (PackageManager.NameNotFoundException unused) {}
	    return isSystem;
	}
		
	public static void Kill(Context context, ActivityManager am, String packageName) 
	{
		 // Ignored and system packages are skipped before any kill attempt.
		 if (!isInIgnoreList(context, packageName)) 
	     {
		 	 // The post-decrement runs the body for tries = 3, 2, 1 and stops when it reaches 0.
		 	 int tries=3;
			 while( tries-- > 0)
			 {
				 try 
				 {
					 // An exception here is only printed, so restartPackage and the remaining
					 // tries still run.
					 am.killBackgroundProcesses(packageName);
				 } 
				 catch (Exception ex)
				 {
                     ex.printStackTrace(); 
				 }
				 
				  try 
				  {
					 am.restartPackage(packageName);  
				  } 
				  catch (Exception ex)
				  {
					 ex.printStackTrace(); 
				  }
		
			 }
	     }  	
	} 
	
	public void Launch()
	{
	
		 try
		 {
			 ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			 final List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
			 // Each process name is passed to Kill as a package name, so the ignore-list and
			 // system checks apply to it.
			 for (int i = 0; i < list.size(); i++)
			 {
				 ActivityManager.RunningAppProcessInfo apinfo = list.get(i);
				 Kill(context, am, apinfo.processName);
			 }
			  
		 }
		 catch (Exception er)
		 {
			 
		 }
			  
		try
		{
			 // getLaunchIntentForPackage returns null for a package with no launch activity;
			 // addFlags then throws, the exception is swallowed and nothing starts.
			 Intent baseIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			 // launch in a new task without animation
			 baseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
					 | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		     context.startActivity(baseIntent);
	     
		} 
        catch (Exception er)
		{ 
			
		}
	}
}

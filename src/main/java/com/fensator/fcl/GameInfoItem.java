/*
 * Holds one app's display data and block-list flags, along with the helpers that act on that app:
 * adding it to or removing it from the block list, killing background processes, and launching it.
 * All persistent state lives in the "gamebooster_pref" preferences, where package lists are single
 * strings joined with "@@", such as "a@@b@@c". Kill first asks isInIgnoreList, which falls back to
 * isSystemPackage. Launch can run Kill over every running process before it starts the app.
 */
package com.fensator.fcl;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.fensator.opt.R;

import java.util.List;

public class GameInfoItem {
	public String appName;
    public String packageName;
    public String summary;
    public long taskSize;
    public Drawable icon;
    public boolean isSelected;
    public boolean isGameBooster;
    public boolean isAlreadyBoosted;
    /**
     * Context that Launch and the block-list methods use for preferences, resources, toasts and
     * startActivity.
     */
    Context cont;
    Activity act;
    
    public GameInfoItem(
    		Context con,
    		Activity activity,
    		String appName,
    		String packageName,
    		String summary,
    		Drawable icon,
    		long taskSize,
    		boolean isGameBooster,
    		boolean isAlreadyBoosted,
    		boolean isSelected)
    {
    	this.cont = con;
    	this.act = activity;
        this.appName = appName;
        this.packageName = packageName;
        this.summary = summary;
        this.icon = icon;
        this.taskSize = taskSize;
        this.isSelected = isSelected;
        this.isGameBooster =  isGameBooster;
        this.isAlreadyBoosted = isAlreadyBoosted;
    }
    
    /**
     * Returns true when pack is an exact entry of the "@@"-joined "fcl_gamelist" string, or else
     * when isSystemPackage says so; with no stored list it goes straight to the system check.
     */
    static boolean isInIgnoreList(Context con, String pack)
    {
    	SharedPreferences pref = con.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
    	String ftList = pref.getString("fcl_gamelist", null);
    	
    	if(ftList != null)
        {
    		// Entries are compared whole, so "com.a" does not match "com.a.b".
    		String[] arr = ftList.split("@@");
    		for(String arr_s : arr)
    		{
    			if(arr_s.equals(pack))
    				return true;
    		}
        }
    	return isSystemPackage(con, pack);
    }
    
    /**
     * Reads FLAG_SYSTEM from the installed app's ApplicationInfo. Any name the package manager
     * cannot resolve also counts as system, which covers process names that are not package names.
     */
    private static boolean isSystemPackage(Context con, String pkgName){
        boolean retFlag = false;
        try {
            ApplicationInfo appInfo = con.getPackageManager().getApplicationInfo(pkgName, 0);
            int flags = appInfo.flags;
            if((flags & ApplicationInfo.FLAG_SYSTEM) !=0 ){
            	retFlag = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // unknown packages are treated like system ones
            return true;
        }
        return retFlag;
    }
    
    /**
     * Does nothing for ignored packages. Otherwise it calls killBackgroundProcesses and
     * restartPackage three times each, and an exception from one call is printed without stopping
     * the remaining attempts.
     */
    public static void Kill(Context con, ActivityManager activityManager, String pack)
	{
    	if(isInIgnoreList(con, pack))
    		return;
		for(int i = 0; i < 3; i++)
		{
			try{
				activityManager.killBackgroundProcesses(pack);
			}
			catch(Exception e){e.printStackTrace();}
			
			try{
				activityManager.restartPackage(pack);
			}catch(Exception e){e.printStackTrace();}
		}
	}
    
    /**
     * When "full_package" is true, every running process name first goes through Kill, and then
     * the app's launch intent is started; each phase has its own catch, so a failed kill never
     * blocks the launch.
     */
    public void Launch(){
    	try{	
    		SharedPreferences pref = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
    		boolean full = pref.getBoolean("full_package", false);
    		
    		if(full){
    		ActivityManager ac = (ActivityManager) cont.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfo = ac.getRunningAppProcesses();
			
			for (int n = 0; n < procInfo.size(); n++) {
				ActivityManager.RunningAppProcessInfo proc = procInfo.get(n);
				Kill(cont, ac, proc.processName);
			}
    		}
    	}
    	catch(Exception e){
    	}
    	
    	try{
    		// getLaunchIntentForPackage returns null for a package with no launcher activity; the
    		// exception that follows is swallowed and nothing starts.
    		Intent myIntent = cont.getPackageManager().getLaunchIntentForPackage(packageName);
        	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
        	          Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP |
        	          Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
        	          Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	cont.startActivity(myIntent);
    	}catch(Exception e){}
    }
    
    public void AddToBlockedList(){
    	try{
    		SharedPreferences pref = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
    		String ftList = pref.getString("fcl_blocklist", null);
    		String newList = packageName;
    		if(ftList != null)
        	 {
    			newList = ftList + "@@" + newList;
        	 }
        	 
        	 pref.edit().putString("fcl_blocklist", newList).commit();
        	 Toast.makeText(cont, cont.getResources().getString(R.string.fc_gamelist) + ": "
        			 			  + appName + " " + cont.getResources().getString(R.string.fc_add_suc),
                 Toast.LENGTH_LONG).show();
    	}catch(Exception e){}
    	
    }
    
    public void RemoveFromBlockedList(){
    	try{
    		SharedPreferences pref = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
    		String ftList = pref.getString("fcl_blocklist", null);
    		String newList = null;
    		if(ftList != null)
        	 {
    			newList = "";
    			String[] arrList = ftList.split("@@");
    			for(String arr_ss : arrList)
    			{
    				if(!arr_ss.equals(packageName)){
    					newList = newList + arr_ss;
    					newList = newList + "@@";
    				}
    			}
    			// When nothing survives, the string is empty and null is stored; putString with
    			// null removes the key, so readers then see no list.
    			if(newList.length() >= 2)
    				newList = newList.substring(0, newList.length() - 2);
    			else
    				newList = null;
        	 }
        	 
        	 pref.edit().putString("fcl_blocklist", newList).commit();
        	 Toast.makeText(cont, cont.getResources().getString(R.string.fc_gamelist) + ": "
        			 			  + appName + " " + cont.getResources().getString(R.string.fc_rem_suc),
                 Toast.LENGTH_LONG).show();
    	}catch(Exception e){}
    }
}

/*
 * Carries one installed app's display data for the uninstaller lists: name, package, version, days
 * idle, icon, sizes, storage location and permissions. It also holds the row's selection state.
 * uninstallPackage hands the package to the system uninstall screen. Callers may pass null for
 * parts they do not fill; ServiceIdleApps passes null for the activity, icon, permissions and
 * dayStr.
 */
package com.fensator.uninstaller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class InstalledAppInfo
{
	public InstalledAppInfo(Activity act,Context cont,String appName,String packageName,String version,long lastLaunchDay, Drawable icon, AppSize appSize, boolean isInstalled, boolean isMovable, boolean isInPhone,PermissionInfo [] permInfoArray,String dayStr)
	{
		this.act=act;
		this.cont=cont;
		this.appName=appName;
		this.packageName=packageName;
		this.lastLaunchDay=lastLaunchDay;
		this.icon=icon;
		this.appSize=appSize;
		this.isInstalled=isInstalled;
		this.isMovable=isMovable;
		this.isInPhone=isInPhone;
		this.permInfoArray=permInfoArray;
		this.version=version;
		
		// Every entry starts unselected; SwipeListAdapter flips this flag when its checkbox is
		// tapped.
		isCheckboxSelected=false;
		this.dayStr=dayStr;
	}
	
	public Activity act;
	public String appName;
	public String packageName;
	public String version;
	public PermissionInfo permInfoArray[];
	public long lastLaunchDay;    //in days
	public boolean isInstalled;
	public boolean isInPhone;  // if !isInPhone means that apps are on SDcard
	public boolean isMovable;
	Drawable icon;
	public AppSize appSize;
	Context cont;
	public boolean isCheckboxSelected;
	public String dayStr;
	
	public void uninstallPackage(Context cont)
	{
		 // Builds a "package:<packageName>" URI, which ACTION_DELETE needs to name the app the
		 // system should offer to uninstall.
		 Uri uri = Uri.fromParts("package",packageName, null);
		 Intent it = new Intent(Intent.ACTION_DELETE, uri);
		 // NEW_TASK is required because the activity is started from the application context, not
		 // from an Activity. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the uninstall screen out of
		 // the back stack and the recents list.
		 it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		 try {
				cont.getApplicationContext().startActivity(it);
			   	} catch (Exception e) {
			     // If the start fails, for example because no activity handles the intent, the
			     // exception message is shown as a long toast.
			     Toast.makeText(cont.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
	}
}

/*
 * Receives the alarm that ServiceIdleApps.startIdle schedules and starts ServiceIdleApps, which
 * scans apps, posts the notification and schedules the next alarm, so each alarm keeps the cycle
 * going.
 */
package com.fensator.uninstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmIdleApps extends BroadcastReceiver
{
	SharedPreferences pref;
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	pref =  PreferenceManager.getDefaultSharedPreferences(context);
    	
            Intent i=new Intent(context.getApplicationContext(),ServiceIdleApps.class);
            context.startService(i);
    }
}

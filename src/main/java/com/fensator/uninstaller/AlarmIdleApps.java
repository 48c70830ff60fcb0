package com.fensator.uninstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Alarm target scheduled by ServiceIdleApps.startIdle. It only restarts that service, and the
 * service then re-arms the next alarm.
 */
public class AlarmIdleApps extends BroadcastReceiver
{
	SharedPreferences pref;
	
    @Override
    public void onReceive(Context arg0, Intent arg1)
    {
    	pref =  PreferenceManager.getDefaultSharedPreferences(arg0);
    	
            // The application context is used so the intent does not hold on to the receiver's
            // context.
            Intent i=new Intent(arg0.getApplicationContext(),ServiceIdleApps.class);
            arg0.startService(i);
    }
}

/*
 * Receives screen-on and screen-off broadcasts and forwards the new state to UpdateService as the
 * boolean extra "screen_state", but only while "fcl_blockeron" is true, which is the default; any
 * other action is ignored.
 */
package com.fensator.fcl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ScreenDetect extends BroadcastReceiver {

	private boolean screenOff = true;
	private Context cont;
	
	@Override
	public void onReceive(Context context, Intent intent){
		
		cont = context;
		SharedPreferences pref = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
		boolean active = pref.getBoolean("fcl_blockeron", true);
		
		if(!active)
			return;
		
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 
        {
            screenOff = true;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) 
        {
            screenOff = false;    
        }
        else
        	return;
        
        Intent i = new Intent(context, UpdateService.class);
        i.putExtra("screen_state", screenOff);   
        // Any running UpdateService is stopped first, so the start below hands the new extra to a
        // fresh instance.
        try{
        	context.stopService(i);
        }catch(Exception e){}
        context.startService(i);
    }
}

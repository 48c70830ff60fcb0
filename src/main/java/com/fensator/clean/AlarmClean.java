/*
 * Starts ServiceClean on each broadcast it receives, but only when the cleaner_autocleancb flag in
 * the gamebooster_pref store is true.
 */
package com.fensator.clean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AlarmClean extends BroadcastReceiver {
	SharedPreferences pref;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		pref = context.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
		// A missing flag reads as false, so auto-clean stays off until it is set.
		boolean runAutoCl = pref.getBoolean("cleaner_autocleancb", false);
		
		if (runAutoCl) {
			//Create Intent
			Intent i = new Intent(context.getApplicationContext(), ServiceClean.class);
			//Run
			context.startService(i);
		}
	}

}

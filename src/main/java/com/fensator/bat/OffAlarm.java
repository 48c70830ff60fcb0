package com.fensator.bat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the screen-off wait alarm that UpdateService sets and starts BatOff, which switches the
 * radios off if the device is still locked.
 */
public class OffAlarm extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent)
	{ 
		Intent serviceIntent = new Intent(context, BatOff.class);  
		context.startService(serviceIntent);
	}
}

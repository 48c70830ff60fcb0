/*
 * Broadcast receiver that, on any broadcast delivered to it, starts BatService using an explicit
 * intent.
 */
package com.fensator.bat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Alarm00 extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent)
	{ 

		Intent serviceIntent = new Intent(context, BatService.class);  
		context.startService(serviceIntent);
	}
}

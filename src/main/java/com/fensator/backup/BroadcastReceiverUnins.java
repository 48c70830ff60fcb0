/*
 * Reacts to package-added and package-install broadcasts by starting ServiceBackup with the new
 * package name in the "newpackage" extra. It does so only when "backup_auto" in the
 * "gamebooster_pref" preferences is true; it reads false when unset.
 */
package com.fensator.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class BroadcastReceiverUnins extends BroadcastReceiver{

	@Override
	public void onReceive(Context ctx, Intent intent) {
		final SharedPreferences settings = ctx.getSharedPreferences(
				"gamebooster_pref", Context.MODE_PRIVATE);
		
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")
				|| intent.getAction().equals("android.intent.action.PACKAGE_INSTALL")) {
			if(settings.getBoolean("backup_auto", false)){
				Uri data = intent.getData();
				// For a data URI such as package:com.example.app this yields com.example.app.
				String pkgName = data.getEncodedSchemeSpecificPart();
				Intent i = new Intent(ctx, ServiceBackup.class);
				i.putExtra("newpackage", pkgName);
				ctx.startService(i);
			}
		}

	}
	
}

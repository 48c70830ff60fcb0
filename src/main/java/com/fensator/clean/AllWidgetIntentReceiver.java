/*
 * Handles the widget's clean action by starting ServiceClean with isfromwidget set to true. It
 * then rebuilds the widget layout with the button's click intent and pushes it through
 * CleanWidgets.
 */
package com.fensator.clean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fensator.opt.R;

/**
 * Receives the clean widget button action and starts the clean service
 */
public class AllWidgetIntentReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals("com.fensator.clean.opt.action.WIDGET")) {
				
			    	  Intent i = new Intent(context, ServiceClean.class);
		                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                i.putExtra("isfromwidget", true);
		                context.startService(i);
		                updateWidgetButtonListener(context);
	    	}

	}
	
	/**
	 * Push widget update to surface
	 */
	private void updateWidgetButtonListener(Context context) {

		// The click intent is attached again on each press, so the pushed RemoteViews keeps its
		// button bound to the same action.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.cl_allwidget_layout);
		remoteViews.setOnClickPendingIntent(R.id.widget_button_cl,
				CleanWidgets.buildButtonPendingIntent(context));
		CleanWidgets.pushWidgetUpdate(context.getApplicationContext(),
				remoteViews);
	}
	
}

/*
 * Handles the widget action broadcast by starting WidgetService and then re-sending the widget
 * layout with its button click pending intent attached. The intent is built by NetworkWidgets,
 * which also pushes the update to the widget.
 */
package com.fensator.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fensator.opt.R;

public class AllWidgetIntentReceiver extends BroadcastReceiver 
{
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
			if (intent.getAction().equals("com.fensator.network.opt.action.WIDGET")) 
			{
				  Intent i = new Intent(context, WidgetService.class);
			      // Other actions are ignored.
			      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			      context.startService(i);
				  updateWidgetButtonListener(context);
			}
	 }
	
	private void updateWidgetButtonListener(Context context) 
	{
	    // The layout is rebuilt and the button intent attached again on every matching broadcast,
	    // so the click handler stays on the widget.
	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.allwidget_layout);
	    views.setOnClickPendingIntent(R.id.widget_button_net, NetworkWidgets.buildButtonPendingIntent(context));
	    NetworkWidgets.pushWidgetUpdate(context.getApplicationContext(), views);
	}
}

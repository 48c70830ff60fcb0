package com.fensator.network;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fensator.opt.R;

/**
 * Home screen widget with one button; a press sends the WIDGET broadcast that
 * AllWidgetIntentReceiver turns into a WidgetService restart.
 */
public class NetworkWidgets extends AppWidgetProvider 
{

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.allwidget_layout);
		remoteViews.setOnClickPendingIntent(R.id.widget_button_net, buildButtonPendingIntent(context));
		pushWidgetUpdate(context, remoteViews);
	}

	/**
	 * The broadcast carries only the action that AllWidgetIntentReceiver checks.
	 */
	public static PendingIntent buildButtonPendingIntent(Context context) 
	{
		Intent intent = new Intent();
		intent.setAction("com.fensator.network.opt.action.WIDGET");
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Applies the views to every placed instance of this widget.
	 */
	public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) 
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, NetworkWidgets.class)), remoteViews);
	}
}

package com.fensator.gameboosterplus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fensator.opt.R;

/**
 * The game booster's home screen widget: one button whose GAME broadcast reaches
 * AllWidgetIntentReceiver, which opens GameBoosterDialog.
 */
public class AllGameWidgets extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.gb_allwidget_layout);
		remoteViews.setOnClickPendingIntent(R.id.widget_button_gb, buildButtonPendingIntent(context));
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}

	/**
	 * Addressed to this app's receiver, so no other app gets the widget's broadcast.
	 */
	public static PendingIntent buildButtonPendingIntent(Context context) {
		Intent intent = new Intent(context, AllWidgetIntentReceiver.class);
		intent.setAction("com.fensator.gameboosterplus.opt.intent.action.GAME");
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Sets the views of every placed game widget.
	 */
	public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
		ComponentName myWidget = new ComponentName(context, AllGameWidgets.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(myWidget, remoteViews);
	}
}

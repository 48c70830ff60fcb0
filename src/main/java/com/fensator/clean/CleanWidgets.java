/*
 * Builds the clean widget's one view, wires its button to a broadcast pending intent, and sends
 * that view to every placed clean widget; onUpdate runs these steps in that order.
 */
package com.fensator.clean;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fensator.opt.R;

/**
 * The one-button clean widget: its button broadcasts the widget action, which
 * AllWidgetIntentReceiver turns into a widget clean of ServiceClean.
 */
public class CleanWidgets extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.cl_allwidget_layout);
		remoteViews.setOnClickPendingIntent(R.id.widget_button_cl,
				buildButtonPendingIntent(context));
		// The appWidgetIds passed in go unused, because pushWidgetUpdate looks up all ids of this
		// provider itself.
		pushWidgetUpdate(context, remoteViews);
	}

	public static PendingIntent buildButtonPendingIntent(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.fensator.clean.opt.action.WIDGET");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent on every call and
		// replaces its extras rather than making another.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Sends the views to every placed clean widget.
	 */
	public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
		ComponentName myWidget = new ComponentName(context, CleanWidgets.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(manager.getAppWidgetIds(myWidget), remoteViews);
	}
}

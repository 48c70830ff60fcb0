/*
 * Handles the game widget's broadcast by opening GameBoosterDialog and re-attaching the widget
 * button's pending intent. NEW_TASK is required because a receiver's context is not an activity.
 * CLEAR_TOP clears any activities above an existing dialog instance.
 */
package com.fensator.gameboosterplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fensator.opt.R;

public class AllWidgetIntentReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
	    if ( intent.getAction().equals("com.fensator.gameboosterplus.opt.intent.action.GAME")) {
	        Intent myIntent = new Intent(context, GameBoosterDialog.class);
	        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
	        context.startActivity(myIntent);
	        updateWidgetButtonListener(context);
	    }
	}
	/**
	 * Builds fresh RemoteViews for gb_allwidget_layout that carry only the button's click intent
	 * and hands them to AllGameWidgets.pushWidgetUpdate.
	 */
	private void updateWidgetButtonListener(Context context) {
        RemoteViews buttonUpdateView = new RemoteViews(context.getPackageName(), R.layout.gb_allwidget_layout);
        buttonUpdateView.setOnClickPendingIntent(R.id.widget_button_gb, AllGameWidgets.buildButtonPendingIntent(context));

        // Push update for this widget to the home screen
        AllGameWidgets.pushWidgetUpdate(context.getApplicationContext(), buttonUpdateView);
    }
}

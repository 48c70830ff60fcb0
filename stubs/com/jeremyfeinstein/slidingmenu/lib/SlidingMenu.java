/*
 * Stand-in for the SlidingMenu library (not served by any registry): a small side panel laid over
 * the activity's window. setMenu inflates the menu layout into the panel, hidden, so the activity
 * can commit its menu fragment into the layout's container; toggle shows and hides the panel, and a
 * tap on the faded rest of the window hides it again. Touch modes are kept but no drag is tracked:
 * the panel opens and closes through toggle only.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu {

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final Activity activity;
	private final FrameLayout overlay;
	private final View fade;
	private final LinearLayout panel;
	private final FrameLayout menuHolder;
	private final View shadow;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset = 0;

	public SlidingMenu(Activity activity) {
		this.activity = activity;
		overlay = new FrameLayout(activity);
		overlay.setVisibility(View.GONE);

		fade = new View(activity);
		fade.setBackgroundColor(Color.BLACK);
		fade.setAlpha(0f);
		fade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		overlay.addView(fade, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		menuHolder = new FrameLayout(activity);
		menuHolder.setBackgroundColor(Color.rgb(0x22, 0x22, 0x22));
		menuHolder.setClickable(true);
		panel.addView(menuHolder, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		shadow = new View(activity);
		panel.addView(shadow, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT));
		overlay.addView(panel, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.LEFT));
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		shadow.getLayoutParams().width = activity.getResources().getDimensionPixelSize(resId);
		shadow.requestLayout();
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	/** The part of the window, in pixels, that stays uncovered beside the open menu. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = activity.getResources().getDimensionPixelSize(resId);
		((FrameLayout.LayoutParams) panel.getLayoutParams()).rightMargin = behindOffset;
		panel.requestLayout();
	}

	/** How dark the uncovered part of the window turns while the menu is open, 0 to 1. */
	public void setFadeDegree(float degree) {
		fade.setAlpha(degree);
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		if (overlay.getParent() == null) {
			decor.addView(overlay, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void setMenu(int layoutResId) {
		if (overlay.getParent() == null) {
			attachToActivity(activity, SLIDING_WINDOW);
		}
		menuHolder.removeAllViews();
		LayoutInflater.from(activity).inflate(layoutResId, menuHolder, true);
	}

	public boolean isMenuShowing() {
		return overlay.getVisibility() == View.VISIBLE;
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		overlay.setVisibility(isMenuShowing() ? View.GONE : View.VISIBLE);
		if (isMenuShowing()) {
			overlay.bringToFront();
		}
	}
}

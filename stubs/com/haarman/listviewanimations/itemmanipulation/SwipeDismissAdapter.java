/*
 * Stand-in for the older com.haarman package name of ListViewAnimations: hands on to the served
 * com.nhaarman 2.6.0 SwipeDismissAdapter, which tracks the swipe and ends it in
 * onDismiss(listView, positions). It adds the four setters the app calls and no published version
 * has: the row's sliding front part, the two labels under it, and the directions a row may move
 * (0: both ways, 1: only to the right, uncovering the left label, 2: only to the left, uncovering
 * the right label). Each row it hands out shows just the labels its direction can uncover.
 */
package com.haarman.listviewanimations.itemmanipulation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class SwipeDismissAdapter extends
		com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter {

	public static final int MOVE_BOTH = 0;
	public static final int MOVE_RIGHT = 1;
	public static final int MOVE_LEFT = 2;

	private int frontViewResId;
	private int backLTViewResId;
	private int backRTViewResId;
	private int moveDirection = MOVE_BOTH;

	public SwipeDismissAdapter(BaseAdapter baseAdapter, OnDismissCallback callback) {
		super(baseAdapter, callback);
	}

	public void setFrontViewResId(int resId) {
		frontViewResId = resId;
	}

	public void setBackLTViewResId(int resId) {
		backLTViewResId = resId;
	}

	public void setBackRTViewResId(int resId) {
		backRTViewResId = resId;
	}

	public void setMoveDirection(int direction) {
		moveDirection = direction;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		if (row != null) {
			showBackLabel(row, backLTViewResId, moveDirection != MOVE_LEFT);
			showBackLabel(row, backRTViewResId, moveDirection != MOVE_RIGHT);
			View front = frontViewResId == 0 ? null : row.findViewById(frontViewResId);
			if (front != null) {
				front.bringToFront();
			}
		}
		return row;
	}

	private static void showBackLabel(View row, int resId, boolean shown) {
		View label = resId == 0 ? null : row.findViewById(resId);
		if (label != null) {
			label.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
		}
	}
}

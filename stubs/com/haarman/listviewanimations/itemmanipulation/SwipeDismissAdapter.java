/*
 * Stand-in for the older com.haarman package name of ListViewAnimations: hands on to the served
 * com.nhaarman 2.6.0 SwipeDismissAdapter, which tracks the swipe and ends it in
 * onDismiss(listView, positions). It adds the four setters the app calls and no published version
 * has: the row's sliding front part, the two labels under it, and the directions a row may move
 * (0: both ways, 1: only to the right, uncovering the left label, 2: only to the left, uncovering
 * the right label). Each row it hands out shows just the labels its direction can uncover.
 * A row whose front (or the row itself) takes clicks would keep a swipe from the list's touch
 * listener, so each row's front hands its touches to the swipe tracking: a drag slides the row, a
 * tap still reaches the view that takes clicks.
 */
package com.haarman.listviewanimations.itemmanipulation;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

	/** Each row the list adds has its front hand its touches to the swipe tracking. */
	@Override
	public void setAbsListView(AbsListView listView) {
		super.setAbsListView(listView);
		listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View list, View row) {
				View front = frontViewResId == 0 ? null : row.findViewById(frontViewResId);
				if (front != null) {
					front.setOnTouchListener(frontTouch);
				}
			}

			@Override
			public void onChildViewRemoved(View list, View row) {
			}
		});
	}

	/**
	 * Takes a gesture that starts on a front only where the front, or the row above it, takes
	 * clicks (otherwise the list's own touch listener sees it). The swipe tracking gets every
	 * event; the view that takes clicks gets them too until the drag starts, then a cancel.
	 */
	private final View.OnTouchListener frontTouch = new View.OnTouchListener() {
		private View clickable;

		@Override
		public boolean onTouch(View front, MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				clickable = front;
				while (clickable != null && !clickable.isClickable()) {
					clickable = clickable.getParent() == getAbsListView() ? null : (View) clickable.getParent();
				}
			}
			if (clickable == null) {
				return false;
			}
			MotionEvent local = MotionEvent.obtain(event);
			for (View v = front; v != clickable; v = (View) v.getParent()) {
				local.offsetLocation(v.getLeft(), v.getTop());
			}
			boolean dragging = mSwipeDismissListViewTouchListener.isSwiping();
			// on a down, the swipe tracking itself hands the event to the view it is given
			mSwipeDismissListViewTouchListener.onTouch(clickable, local);
			if (!dragging && mSwipeDismissListViewTouchListener.isSwiping()) {
				local.setAction(MotionEvent.ACTION_CANCEL);
				clickable.onTouchEvent(local);
			} else if (!dragging && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
				clickable.onTouchEvent(local);
			}
			local.recycle();
			return true;
		}
	};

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

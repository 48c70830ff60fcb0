/*
 * Stand-in for the older com.haarman package name of ListViewAnimations. The app only names the
 * adapter's DeleteItemCallback, which hands on to the served com.nhaarman 2.6.0 callback.
 */
package com.haarman.listviewanimations.itemmanipulation.contextualundo;

public final class ContextualUndoAdapter {

	private ContextualUndoAdapter() {
	}

	public interface DeleteItemCallback extends
			com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter.DeleteItemCallback {
	}
}

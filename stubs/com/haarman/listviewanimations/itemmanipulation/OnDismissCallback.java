/*
 * Stand-in for the older com.haarman package name of ListViewAnimations: hands on to the served
 * com.nhaarman 2.6.0 callback.
 */
package com.haarman.listviewanimations.itemmanipulation;

public interface OnDismissCallback extends
		com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback {
}

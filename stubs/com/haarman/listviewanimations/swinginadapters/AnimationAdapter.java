/*
 * Stand-in for the older com.haarman package name of ListViewAnimations: the adapter type the app
 * declares; the served com.nhaarman 2.6.0 adapters do the animating.
 */
package com.haarman.listviewanimations.swinginadapters;

import android.widget.AbsListView;
import android.widget.ListAdapter;

public interface AnimationAdapter extends ListAdapter {

	void setAbsListView(AbsListView listView);
}

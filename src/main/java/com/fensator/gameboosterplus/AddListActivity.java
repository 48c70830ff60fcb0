/*
 * Shows installed, launchable user apps so the user can add them to, or remove them from, a game
 * list stored as one "@@"-joined string in the "gamebooster_pref" preferences. The ADDTYPEKEY
 * intent extra sets the mode. Add modes list apps not yet in the stored list, and remove modes
 * list only apps already in it. ListAppTask builds and sorts the rows off the main thread, then
 * copies them into the static data list that AddListAdapter shares, and wraps that adapter for
 * swipe and animation. A swipe, or the row button in the adapter, calls AddListItem.Added to save
 * the change and drops the row.
 */
package com.fensator.gameboosterplus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fensator.opt.R;
import com.haarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.haarman.listviewanimations.itemmanipulation.SwipeDismissAdapter;
import com.haarman.listviewanimations.itemmanipulation.contextualundo.ContextualUndoAdapter;
import com.haarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.haarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddListActivity extends SherlockActivity implements
		OnDismissCallback, ContextualUndoAdapter.DeleteItemCallback {
	Context cont;
	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	Button btn_done;
	/**
	 * Defaults to the add-game mode. onCreate overwrites it from the intent, and ListAppTask and
	 * each AddListItem it creates read it.
	 */
	int addType = AddListItem.ADDTYPE_GAME;
	public static final String ADDTYPEKEY = "addtypekey";
	/**
	 * The same list object is handed to AddListAdapter, so rows are changed only in place (clear,
	 * addAll, remove) and then announced with notifyDataSetChanged.
	 */
	private static List<AddListItem> data;
	private ListView swipeListView;
	private AddListAdapter adapter;
	/**
	 * Static flag checked on each onResume; when set it triggers one reload of the list and is
	 * cleared.
	 */
	public static boolean needRefresh = false;
	Typeface font_xolonium = null;

	/**
	 * Home/up closes the screen with a slide-down transition and sets GameBoosterMain.needRefresh;
	 * other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean superres = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// GameBoosterMain.menu is closed only in remove-game mode, and only if it is showing.
			if (addType == AddListItem.REMOVETYPE_GAME) {
				if (GameBoosterMain.menu.isMenuShowing())
					GameBoosterMain.menu.toggle(true);
			}
			GameBoosterMain.needRefresh = true;
			finish();
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
			break;
		default:
			superres = super.onOptionsItemSelected(item);
			break;
		}
		return superres;
	}

	/**
	 * Orders rows by app label with the default-locale Collator, so labels follow language rules
	 * rather than raw char codes. The casts assume every element is an AddListItem.
	 */
	private static final Comparator<Object> sAppNameComparator = new Comparator<Object>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(Object first, Object second) {
			AddListItem insApp1 = (AddListItem) first;
			AddListItem insApp2 = (AddListItem) second;
			return collator.compare(insApp1.appName, insApp2.appName);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
		setContentView(R.layout.gb_add_list_layout);

		cont = this;

		// A missing extra falls back to ADDTYPE_GAME.
		addType = getIntent().getIntExtra(ADDTYPEKEY, AddListItem.ADDTYPE_GAME);

		// Below API 14 the action bar background is set to green explicitly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(
							R.drawable.actionbar_background_color_green));

		}

		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar().setLogo(
				getResources().getDrawable(R.drawable.gameadd_logo));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		data = new ArrayList<AddListItem>();
		adapter = new AddListAdapter(cont, data);
		swipeListView = (ListView) findViewById(R.id.add_list);

		btn_done = (Button) findViewById(R.id.id_button_done);

		font_xolonium = Typeface.createFromAsset(cont.getAssets(),
				TF_PATH_XOLONIUM);
		btn_done.setTypeface(font_xolonium);

		// Done behaves like home: it closes the menu in remove-game mode, sets
		// GameBoosterMain.needRefresh and finishes with the slide transition.
		btn_done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (addType == AddListItem.REMOVETYPE_GAME) {
					if (GameBoosterMain.menu.isMenuShowing())
						GameBoosterMain.menu.toggle(true);
				}
				GameBoosterMain.needRefresh = true;
				finish();
				overridePendingTransition(R.anim.slide_in_up,
						R.anim.slide_out_down);
			}
		});

		swipeListView.setAdapter(adapter);

		// The list stays empty until this task's onPostExecute fills it.
		new ListAppTask().execute();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		refresh();
		super.onResume();
	}

	/**
	 * Clearing the flag first means a later resume does not start another task unless the flag is
	 * set again. The plain adapter is put back before the task rewraps it.
	 */
	private void refresh() {
		if (needRefresh) {
			needRefresh = false;
			swipeListView.setAdapter(adapter);
			new ListAppTask().execute();
		}
	}

	/**
	 * Scans packages and loads labels and icons in the background, then applies the result on the
	 * main thread in onPostExecute.
	 */
	public class ListAppTask extends AsyncTask<Void, Void, List<AddListItem>> {

		@Override
		protected List<AddListItem> doInBackground(Void... args) {
			PackageManager pManager = cont.getPackageManager();

			// This local list shadows the activity field; only onPostExecute touches the shared
			// one.
			List<AddListItem> data = new ArrayList<AddListItem>();

			List<ApplicationInfo> packages = pManager
					.getInstalledApplications(0);

			String s = "";
			// Modes 1 to 3 (below REMOVETYPE_IGTASK) exclude saved apps, and modes 4 and 5 include
			// only saved apps. Only ADDTYPE_GAME reads the saved list here. For the other add
			// modes s stays "", which splits to one empty entry, so nothing is excluded.
			if (addType < AddListItem.REMOVETYPE_IGTASK) {
				switch (addType) {
				case AddListItem.ADDTYPE_GAME: {
					s = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE)
							.getString("gb_gamelist", null);
					break;
				}
				}

				List<String> listNotAdd = new ArrayList<String>();
				if (s != null) {
					listNotAdd = getListFromPresTr(s);
				}

				// An app is listed only if it is not excluded, lacks FLAG_SYSTEM, is neither the
				// "android" framework nor this app's own package, and has a launch intent.
				for (int i = 0; i < packages.size(); i++) {
					ApplicationInfo pack = packages.get(i);
					if (listNotAdd.contains(pack.packageName))
						continue;
					if (isSystemPackage(pack))
						continue;

					if (pack.packageName.equals("android")) // system framework
						continue;

					// skip this app itself
					if (pack.packageName.equals("com.fensator.opt"))
						continue;

					Intent launchIntent = pManager
							.getLaunchIntentForPackage(pack.packageName);
					if (launchIntent == null) {
						continue;
					}

					String packageName = pack.packageName;
					try {
						String appName = pack.loadLabel(
								cont.getPackageManager()).toString();
						Drawable appIcon;

						// If loading the icon throws an Exception or Error, def_app_icon is used
						// instead. A failed label load drops the app through the outer catch.
						try {
							appIcon = pack.loadIcon(cont.getPackageManager());
						} catch (Exception e) {
							appIcon = cont.getResources().getDrawable(
									R.drawable.def_app_icon);
							e.printStackTrace();
						} catch (Error e) {
							appIcon = cont.getResources().getDrawable(
									R.drawable.def_app_icon);
							e.printStackTrace();
						}

						AddListItem item = new AddListItem(cont, appName,
								packageName, appIcon, addType);
						data.add(item);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} else {

				// Remove modes read the same game list and keep only the packages found in it,
				// with the same system, self and launch-intent filters.
				s = cont.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE)
						.getString("gb_gamelist", null);

				List<String> listAdded = new ArrayList<String>();
				if (s != null) {
					listAdded = getListFromPresTr(s);
				}

				for (int i = 0; i < packages.size(); i++) {
					ApplicationInfo pack = packages.get(i);
					if (!listAdded.contains(pack.packageName))
						continue;
					if (isSystemPackage(pack))
						continue;

					if (pack.packageName.equals("android")) // system framework
						continue;

					// skip this app itself
					if (pack.packageName.equals("com.fensator.opt"))
						continue;

					Intent launchIntent = pManager
							.getLaunchIntentForPackage(pack.packageName);
					if (launchIntent == null) {
						continue;
					}

					String packageName = pack.packageName;
					try {
						String appName = pack.loadLabel(
								cont.getPackageManager()).toString();
						Drawable appIcon;

						try {
							appIcon = pack.loadIcon(cont.getPackageManager());
						} catch (Exception e) {
							appIcon = cont.getResources().getDrawable(
									R.drawable.def_app_icon);
							e.printStackTrace();
						} catch (Error e) {
							appIcon = cont.getResources().getDrawable(
									R.drawable.def_app_icon);
							e.printStackTrace();
						}

						AddListItem item = new AddListItem(cont, appName,
								packageName, appIcon, addType);
						data.add(item);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
			// Sorting after the branch gives both modes one ordering.
			Collections.sort(data, sAppNameComparator);
			return data;
		}

		/**
		 * Refills the shared list in place so the adapter sees the new rows. It then installs the
		 * swipe wrapper and finally the animation wrapper, which is the adapter the list view
		 * keeps.
		 */
		@Override
		protected void onPostExecute(List<AddListItem> result) {
			data.clear();
			data.addAll(result);
			adapter.notifyDataSetChanged();
			setSwipeDismissAdapter();
			setAnimateAdapters();
		}
	}

	/**
	 * Removes the row at the given position without calling Added, so nothing is written to
	 * preferences.
	 */
	@Override
	public void deleteItem(int position) {
		data.remove(position);
		adapter.notifyDataSetChanged();
	}

	private void setAnimateAdapters() {
		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(
				adapter);
		animAdapter.setAbsListView(swipeListView);
		swipeListView.setAdapter(animAdapter);

	}

	/**
	 * Positions arrive in descending order, so removing one never shifts the indexes still to be
	 * removed. Each dismissed row saves its change through Added before it leaves the list.
	 */
	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
		for (int position : reverseSortedPositions) {
			data.get(position).Added();
			data.remove(position);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sets up swipe handling and shows add_empty when no rows remain; setAnimateAdapters later
	 * replaces this adapter on the list view.
	 */
	private void setSwipeDismissAdapter() {

		SwipeDismissAdapter swipeAdapter = new SwipeDismissAdapter(adapter, this);
		swipeAdapter.setAbsListView(swipeListView);
		swipeAdapter.setIsParentHorizontalScrollContainer(true);
		swipeAdapter.setFrontViewResId(R.id.front);
		swipeAdapter.setBackLTViewResId(R.id.backTextLeft);
		swipeAdapter.setBackRTViewResId(R.id.backTextRight);
		swipeAdapter.setMoveDirection(0);
		swipeListView.setEmptyView(findViewById(R.id.add_empty));

		swipeListView.setAdapter(swipeAdapter);

	}

	/**
	 * Scales dp by densityDpi/160 and truncates, e.g. 10 dp at 240 dpi gives 10 × 1.5 = 15 px.
	 */
	public int convertDpToPixel(float dp) {
		Resources resources = this.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	/**
	 * True for apps with the FLAG_SYSTEM bit set, meaning apps installed in the system image.
	 */
	private boolean isSystemPackage(ApplicationInfo pkgInfo) {
		return ((pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	List<String> getListFromPresTr(String str) {
		List<String> l = new ArrayList<String>();
		String[] sa = str.split("@@");
		for (String s : sa) {
			l.add(s);
		}
		try {
			if (l.size() > 0)
				return l;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Back closes the screen the same way as home and Done. Other keys return false without
	 * reaching the superclass, so they are reported as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean superres = true;
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK: {
			if (addType == AddListItem.REMOVETYPE_GAME) {
				if (GameBoosterMain.menu.isMenuShowing())
					GameBoosterMain.menu.toggle(true);
			}
			GameBoosterMain.needRefresh = true;
			finish();
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
			break;
		}
		default:
			superres = false;
			break;
		}
		return superres;
	}

}

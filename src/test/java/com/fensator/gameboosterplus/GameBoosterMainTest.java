/*
 * Tests the game booster screens. GameBoosterMain lists installed games recognised by package
 * together with those saved; AddListActivity adds and removes games; the widget opens
 * GameBoosterDialog, which launches them; and boosts are reported in percent toasts. The saved
 * list is one "@@"-joined string under "gb_gamelist", and "saveisboosted" holds the time of the
 * last boost, which counts only on the same day. The needRefresh flags are static and are raised
 * by one screen so another reloads, so setUp clears all three first. start() runs an activity
 * through its lifecycle and lets Host.run(2000) pass so its list loads.
 */
package com.fensator.gameboosterplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.fensator.opt.Host;
import com.fensator.opt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameBoosterMainTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
		// Cleared so that a flag raised in an earlier test cannot satisfy the assertTrue checks
		// below.
		GameBoosterMain.needRefresh = false;
		AddListActivity.needRefresh = false;
		GameBoosterDialog.needRefresh = false;
	}

	private static <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().visible().get();
		Host.run(2000);
		return a;
	}

	private GameBoosterMain startMain() {
		return start(GameBoosterMain.class, new Intent(app, GameBoosterMain.class));
	}

	/** Each row of a list as "label|summary", through the list's own adapter and row layout. */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, list);
			TextView size = (TextView) row.findViewById(R.id.id_task_size);
			// Add-list rows use id_add_title and have no size view, which gives plain labels like
			// "Chess"; game rows use id_task_title and id_task_size, which gives "Birds|Boost
			// 15-25%".
			TextView title = (TextView) row.findViewById(row.findViewById(R.id.id_add_title) != null ? R.id.id_add_title : R.id.id_task_title);
			out.add(title.getText() + (size != null ? "|" + size.getText() : ""));
		}
		return out;
	}

	/**
	 * For example, "Games boosted by 23%" matches the pattern, and the text between the last space
	 * and the trailing "%" parses to 23.
	 */
	private static int percentIn(String toast, String prefix) {
		assertTrue(toast, toast.matches(prefix + " boosted by \\d+%"));
		return Integer.parseInt(toast.substring(toast.lastIndexOf(' ') + 1, toast.length() - 1));
	}

	private static Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void listsPrefixAndSavedGames() {
		// Birds is listed by its package and Chess because it is saved, while Notes is neither.
		// The two show different boost ranges, and the saved string is rewritten with Birds placed
		// first.
		Host.installApp("com.rovio.birds", "Birds", 1, 0, 0);
		Host.installApp("com.example.chess", "Chess", 1, 0, 0);
		Host.installApp("com.example.notes", "Notes", 1, 0, 0);
		prefs.edit().putString("gb_gamelist", "com.example.chess").commit();
		GameBoosterMain a = startMain();
		assertEquals(Arrays.asList("Birds|Boost 15-25%", "Chess|Boost 10-20%"), rows((ListView) a.findViewById(R.id.gb_game_list)));
		assertEquals("2", ((TextView) a.findViewById(R.id.id_game_header_text_num_children)).getText().toString());
		assertEquals("com.rovio.birds@@com.example.chess", prefs.getString("gb_gamelist", null));
	}

	@Test
	public void noGamesShowsEmptyTextAndClearsSavedList() {
		Host.installApp("com.example.notes", "Notes", 1, 0, 0);
		// The saved package is not installed, so the list is empty, the empty text shows, the
		// scanning layout is hidden and the stale key is removed.
		prefs.edit().putString("gb_gamelist", "com.example.gone").commit();
		GameBoosterMain a = startMain();
		assertEquals(0, ((ListView) a.findViewById(R.id.gb_game_list)).getAdapter().getCount());
		TextView empty = (TextView) a.findViewById(R.id.game_empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(a.getString(R.string.ad_game_empty_null), empty.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.id_game_scanning_lin_layout).getVisibility());
		assertNull(prefs.getString("gb_gamelist", null));
	}

	@Test
	public void boostMarksTodayToastsAndStartsService() {
		Host.installApp("com.king.candy", "Candy", 1, 0, 0);
		GameBoosterMain a = startMain();
		View boost = a.findViewById(R.id.id_button_gamebooster);
		boost.performClick();
		Host.run(2000);
		assertEquals(View.GONE, boost.getVisibility());
		// A daysBetween of 0 means the stored boost time is today.
		assertEquals(0, GameBoosterMain.daysBetween(new java.util.Date(prefs.getLong("saveisboosted", 0)), new java.util.Date()));
		int p = percentIn(ShadowToast.getTextOfLatestToast(), "Games");
		assertTrue(p >= 18 && p <= 28);
		assertEquals(GB_GameDetectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// After the boost, the game's row summary switches to the boosted text.
		assertEquals(Arrays.asList("Candy|" + a.getString(R.string.gb_game_toast_boosted_summary)), rows((ListView) a.findViewById(R.id.gb_game_list)));
	}

	@Test
	public void boostLastsForTheDayOnly() {
		Host.installApp("com.king.candy", "Candy", 1, 0, 0);
		// A boost exactly 24 hours ago counts as another day, so the button shows and no detect
		// service starts.
		prefs.edit().putLong("saveisboosted", System.currentTimeMillis() - 24L * 3600 * 1000).commit();
		GameBoosterMain a = startMain();
		assertEquals(View.VISIBLE, a.findViewById(R.id.id_button_gamebooster).getVisibility());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Arrays.asList("Candy|Boost 10-20%"), rows((ListView) a.findViewById(R.id.gb_game_list)));

		// With a boost stamped now, opening the screen hides the button and starts
		// GB_GameDetectService without a press.
		prefs.edit().putLong("saveisboosted", System.currentTimeMillis()).commit();
		a = startMain();
		assertEquals(View.GONE, a.findViewById(R.id.id_button_gamebooster).getVisibility());
		assertEquals(GB_GameDetectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void addGameButtonOpensAddListWhichAddsByButtonAndSwipe() {
		Host.installApp("com.example.chess", "Chess", 1, 0, 0);
		Host.installApp("com.example.golf", "Golf", 1, 0, 0);
		Host.installApp("com.example.saved", "Saved", 1, 0, 0);
		// Saved is already on the list, so the add list offers only games not yet saved.
		prefs.edit().putString("gb_gamelist", "com.example.saved").commit();
		GameBoosterMain main = startMain();
		main.findViewById(R.id.id_button_add_game).performClick();
		Intent in = nextActivity();
		assertEquals(AddListActivity.class.getName(), in.getComponent().getClassName());
		AddListActivity a = start(AddListActivity.class, in);
		ListView list = (ListView) a.findViewById(R.id.add_list);
		List<String> rows = rows(list);
		assertTrue(rows.contains("Chess") && rows.contains("Golf") && !rows.contains("Saved"));

		// Builds the row view fresh from the adapter; its add button appends Chess to the saved
		// string.
		list.getAdapter().getView(rows.indexOf("Chess"), null, list).findViewById(R.id.button_row_add).performClick();
		assertEquals("com.example.saved@@com.example.chess", prefs.getString("gb_gamelist", null));
		assertEquals("Game list: Chess added", ShadowToast.getTextOfLatestToast());
		// Calls onDismiss directly, as a swipe would, with Golf's current index; the rows are
		// re-read because added games leave the list.
		a.onDismiss(list, new int[] {rows(list).indexOf("Golf")});
		assertEquals("com.example.saved@@com.example.chess@@com.example.golf", prefs.getString("gb_gamelist", null));
		assertFalse(rows(list).contains("Chess") || rows(list).contains("Golf"));
		assertTrue(GameBoosterMain.needRefresh);
	}

	@Test
	public void menuRowsOpenAddAndRemoveModesAndRemoveDropsTheGame() {
		Host.installApp("com.example.chess", "Chess", 1, 0, 0);
		Host.installApp("com.example.golf", "Golf", 1, 0, 0);
		prefs.edit().putString("gb_gamelist", "com.example.golf@@com.example.chess").commit();
		ActivityController<GameBoosterMain> mc = Robolectric.buildActivity(GameBoosterMain.class).create().start().postCreate(null).resume();
		Host.run(2000);
		GameBoosterMain main = mc.get();
		// A menu item carrying android.R.id.home, the id the home button sends, which opens the
		// side menu.
		ActionMenuItem home = new ActionMenuItem(main, 0, android.R.id.home, 0, 0, null);
		ListView menuList = (ListView) main.findViewById(android.R.id.list);
		assertEquals("Remove games", Host.texts(menuList.getAdapter().getView(1, null, menuList)).get(0));

		main.onOptionsItemSelected(home);
		assertTrue(GameBoosterMain.menu.isMenuShowing());
		// Row 0 opens the add list in game-add mode and closes the menu.
		menuList.performItemClick(null, 0, 0);
		assertEquals(AddListItem.ADDTYPE_GAME, nextActivity().getIntExtra(AddListActivity.ADDTYPEKEY, 0));
		assertFalse(GameBoosterMain.menu.isMenuShowing());

		main.onOptionsItemSelected(home);
		menuList.performItemClick(null, 1, 1);
		Intent in = nextActivity();
		assertEquals(AddListItem.REMOVETYPE_GAME, in.getIntExtra(AddListActivity.ADDTYPEKEY, 0));
		AddListActivity a = start(AddListActivity.class, in);
		ListView list = (ListView) a.findViewById(R.id.add_list);
		// Remove mode lists the saved games by name, Chess before Golf, although Golf was saved
		// first.
		assertEquals(Arrays.asList("Chess", "Golf"), rows(list));
		a.onDismiss(list, new int[] {0});
		assertEquals("com.example.golf", prefs.getString("gb_gamelist", null));
		assertEquals("Game list: Chess removed", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.id_button_done).performClick();
		assertTrue(a.isFinishing());
		assertFalse(GameBoosterMain.menu.isMenuShowing());
		// Pausing and resuming makes the main screen reload its list, which now holds only Golf.
		mc.pause().resume();
		Host.run(2000);
		assertEquals(Arrays.asList("Golf|Boost 10-20%"), rows((ListView) main.findViewById(R.id.gb_game_list)));
	}

	// a finger swipe on a game boosted today (its row takes clicks)
	@Test
	public void swipeKillsBackgroundAppsAndLaunchesGame() {
		prefs.edit().putLong("saveisboosted", System.currentTimeMillis()).commit();
		Host.installApp("com.rovio.birds", "Birds", 1, 0, 0);
		Host.installApp("com.example.notes", "Notes", 1, 0, 0);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String p : new String[] {"com.example.notes", "com.rovio.birds", "com.unknown.system"}) {
			procs.add(new ActivityManager.RunningAppProcessInfo(p, 1, new String[] {p}));
		}
		// getBackgroundPackage reports the last package passed to killBackgroundProcesses, so this
		// check shows Notes was the last package killed.
		shadowOf(am).setProcesses(procs);
		GameBoosterMain a = startMain();
		// Row 0 is Birds, the only game installed.
		Host.touch((ListView) a.findViewById(R.id.gb_game_list), 0, 200);
		// the game and the unknown (system) package come later in the list and are spared
		assertEquals("com.example.notes", shadowOf(am).getBackgroundPackage());
		Intent launched = nextActivity();
		assertEquals("com.rovio.birds", launched.getComponent().getPackageName());
		assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		int p = percentIn(ShadowToast.getTextOfLatestToast(), "Birds");
		assertTrue(p >= 15 && p <= 25);
		assertTrue(GameBoosterMain.needRefresh);
	}

	@Test
	public void widgetButtonOpensDialogWhoseSwipeLaunchesGame() {
		Host.installApp("com.king.candy", "Candy", 1, 0, 0);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Creates a widget from the real layout, so the click goes through the button's own
		// intent.
		int id = widgets.createWidget(AllGameWidgets.class, R.layout.gb_allwidget_layout);
		widgets.getViewFor(id).findViewById(R.id.widget_button_gb).performClick();
		Host.run(100);
		Intent in = nextActivity();
		assertEquals(GameBoosterDialog.class.getName(), in.getComponent().getClassName());
		GameBoosterDialog d = start(GameBoosterDialog.class, in);
		ListView list = (ListView) d.findViewById(R.id.gbd_game_list);
		assertEquals(Arrays.asList("Candy|Boost 10-20%"), rows(list));
		// Dismissing the dialog's only row launches Candy.
		d.onDismiss(list, new int[] {0});
		assertEquals("com.king.candy", nextActivity().getComponent().getPackageName());
		int p = percentIn(ShadowToast.getTextOfLatestToast(), "Candy");
		assertTrue(p >= 14 && p <= 20);
	}

	// a row recycled for another kind of entry keeps neither its color, its clicks nor its checkbox
	@Test
	public void recycledRowsTakeNothingFromTheirLastEntry() {
		// The adapters below are built directly on these items, independent of the installed apps.
		GameBoosterMain a = startMain();
		ListView list = (ListView) a.findViewById(R.id.gb_game_list);
		// A plain entry that is not a game, with a size of 1024 and not selected.
		GameInfoItem plain = new GameInfoItem(a, a, "Notes", "com.example.notes", null, null, 1024, false, false, false);
		List<GameInfoItem> items = Arrays.asList(plain,
				new GameInfoItem(a, a, "Birds", "com.rovio.birds", "Boosted", null, 0, true, true, false),
				new GameInfoItem(a, a, "Chess", "com.example.chess", "Boost 10-20%", null, 0, true, false, false));
		for (BaseAdapter ad : new BaseAdapter[] {new SwipeListGameAdapter(a, items), new SwipeListGameAdapterTransparent(a, items)}) {
			// The reference size color comes from a fresh view of row 2, Chess, a game that is not
			// boosted.
			TextView fresh = (TextView) ad.getView(2, null, list).findViewById(R.id.id_task_size);
			for (int to : new int[] {2, 0}) {
				// Birds' view is passed as convertView for row 2 and for row 0; both must match
				// the fresh color and must not be clickable.
				View row = ad.getView(to, ad.getView(1, null, list), list);
				assertEquals(fresh.getCurrentTextColor(), ((TextView) row.findViewById(R.id.id_task_size)).getCurrentTextColor());
				assertFalse(row.isClickable());
			}
		}
		SwipeListGameAdapter ad = new SwipeListGameAdapter(a, items);
		// A view built for Notes is reused for Chess; clicking its checkbox area must leave Notes
		// unselected, which shows the old click listener was replaced.
		View row = ad.getView(2, ad.getView(0, null, list), list);
		row.findViewById(R.id.id_task_checkbox_lin).performClick();
		assertFalse(plain.isSelected);
	}

	@Test
	public void backTogglesMenuAndFinishesOnlyWithinThreeSeconds() {
		GameBoosterMain a = startMain();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(GameBoosterMain.menu.isMenuShowing());
		// Past the 3 s window, the next press closes the menu instead of finishing, and a third
		// press within the window finishes.
		Host.run(3100);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(GameBoosterMain.menu.isMenuShowing());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing());
	}
}

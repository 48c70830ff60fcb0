/*
 * Exercises the block-list screen FCLMain: the order and counts of the app list, tapping and
 * swiping rows, the side menu's service switch and practise row, and the two-press Back. The block
 * list is stored in the preferences as package names joined by "@@", as the expected strings show.
 * Each test seeds that list before open() builds the activity through its lifecycle. setUp
 * installs three apps out of name order, so sorting by name can be told apart from install order.
 */
package com.fensator.fcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fensator.opt.Host;
import com.fensator.opt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCLMainTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
		Host.installApp("com.example.c", "Charlie", 100, 0, 0);
		Host.installApp("com.example.a", "Alpha", 100, 0, 0);
		Host.installApp("com.example.b", "Bravo", 100, 0, 0);
	}

	/**
	 * Calls Host.run(3000) after the activity is visible, because the list is asserted right after
	 * open() returns and must have loaded by then.
	 */
	private FCLMain open() {
		FCLMain main = Robolectric.buildActivity(FCLMain.class)
				.create().start().postCreate(null).resume().visible().get();
		Host.run(3000);
		return main;
	}

	private static String text(FCLMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Reads appName from each GameInfoItem in adapter order, which is the order the rows are shown
	 * in.
	 */
	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((GameInfoItem) list.getAdapter().getItem(i)).appName);
		return out;
	}

	// blocked apps first, each group by name, with both counts
	@Test
	public void listsBlockedAppsFirstWithCounts() {
		// Only Charlie is blocked, so it comes first even though its name sorts last. subList(0,
		// 3) and the count-based totals allow for installed apps beyond these three.
		prefs.edit().putString(FCLMain.BLOCK_LIST, "com.example.c").commit();
		FCLMain main = open();
		ListView list = (ListView) main.findViewById(R.id.game_list);
		int count = list.getAdapter().getCount();
		assertEquals("[Charlie, Alpha, Bravo]", names(list).subList(0, 3).toString());
		assertEquals("Blocked: 1", text(main, R.id.id_blocked_total));
		assertEquals("Not blocked: " + (count - 1), text(main, R.id.id_unblocked_total));
		assertEquals(Integer.toString(count), text(main, R.id.id_game_header_text_num_children));
	}

	// a tap on a row blocks or unblocks its app, with a toast, leaving other entries alone
	@Test
	public void tapBlocksAndUnblocks() {
		// "com.example.x" is not installed; unblocking Charlie must leave it in the stored string,
		// and blocking Alpha appends after it with "@@".
		prefs.edit().putString(FCLMain.BLOCK_LIST, "com.example.x@@com.example.c").commit();
		FCLMain main = open();
		ListView list = (ListView) main.findViewById(R.id.game_list);
		assertEquals("Charlie", names(list).get(0));
		// Row 0 is Charlie because it is the only installed app that is blocked.
		list.getChildAt(0).findViewById(R.id.front).performClick();
		assertEquals("Block list: Charlie removed", ShadowToast.getTextOfLatestToast());
		assertEquals("com.example.x", prefs.getString(FCLMain.BLOCK_LIST, null));
		list.getChildAt(1).findViewById(R.id.front).performClick();
		assertEquals("Block list: Alpha added", ShadowToast.getTextOfLatestToast());
		assertEquals("com.example.x@@com.example.a", prefs.getString(FCLMain.BLOCK_LIST, null));
		// The newly blocked row's button switches to Unblock. needUpdate is static, and
		// FC_LockTest shows FC_DetectService reloading the block list when it is raised and then
		// lowering it.
		assertEquals("Unblock", ((TextView) list.getChildAt(1).findViewById(R.id.id_task_checkbox)).getText().toString());
		assertTrue(FCLMain.needUpdate);
	}

	// a finger swiping a row launches its app; a tap on a row still blocks it
	@Test
	public void swipeLaunchesAppAndTapStillBlocks() {
		// Storing null removes the key, so nothing is blocked and the rows are in plain name
		// order.
		prefs.edit().putString(FCLMain.BLOCK_LIST, null).commit();
		FCLMain main = open();
		ListView list = (ListView) main.findViewById(R.id.game_list);
		assertEquals("Bravo", names(list).get(1));
		shadowOf(app).clearNextStartedActivities();
		// A touch with last argument 200 launches Bravo and leaves the block list unchanged; the
		// touch with 0 below blocks Bravo and launches nothing.
		Host.touch(list, 1, 200);
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.b", launched.getComponent().getPackageName());
		assertNull(prefs.getString(FCLMain.BLOCK_LIST, null));
		Host.touch(list, 1, 0);
		assertEquals("com.example.b", prefs.getString(FCLMain.BLOCK_LIST, null));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Compares only the first expected.length intents, in order; a missing intent fails with a
	 * NullPointerException on getComponent.
	 */
	private static void assertServices(Intent[] got, Class<?>... expected) {
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i].getName(), got[i].getComponent().getClassName());
	}

	// the menu's service switch and the practise row
	@Test
	public void menuSwitchesServiceAndOpensPractise() {
		prefs.edit().putString(FCLMain.BLOCK_LIST, "com.example.a").commit();
		FCLMain main = open();
		// menu is static. Host.run(500) after the toggle gives the side menu time to lay out its
		// list rows before they are looked up.
		FCLMain.menu.toggle();
		Host.run(500);
		ListView menuList = (ListView) main.findViewById(android.R.id.list);
		TextView but = (TextView) menuList.getChildAt(0).findViewById(R.id.button_menu_serice);
		assertEquals("ON", but.getText().toString());
		shadowOf(app).clearStartedServices();

		// Switching off stores false, removes the block list, and stops the screen, dummy and
		// detect services in that order, while starting none.
		but.performClick();
		assertEquals("OFF", but.getText().toString());
		assertFalse(prefs.getBoolean(FCLMain.BLOCKER_ON, true));
		assertNull(prefs.getString(FCLMain.BLOCK_LIST, null));
		assertServices(new Intent[] {shadowOf(app).getNextStoppedService(), shadowOf(app).getNextStoppedService(),
				shadowOf(app).getNextStoppedService()}, FC_ScreenService.class, DummyService.class, FC_DetectService.class);
		assertNull(shadowOf(app).getNextStartedService());

		// Switching back on starts the same three services in the same order.
		but.performClick();
		assertEquals("ON", but.getText().toString());
		assertServices(new Intent[] {shadowOf(app).getNextStartedService(), shadowOf(app).getNextStartedService(),
				shadowOf(app).getNextStartedService()}, FC_ScreenService.class, DummyService.class, FC_DetectService.class);

		shadowOf(app).clearNextStartedActivities();
		// Menu row 1 opens FCrash in practise mode, aimed at this app's own package.
		menuList.performItemClick(menuList.getChildAt(1), 1, 1);
		Intent practise = shadowOf(app).getNextStartedActivity();
		assertEquals(FCrash.class.getName(), practise.getComponent().getClassName());
		assertEquals("com.fensator.fcl.fake.practise", practise.getAction());
		assertEquals(app.getPackageName(), practise.getStringExtra("blockedPackageName"));
	}

	// the first Back opens the menu for 3 s; a second Back within them quits and starts the lock
	@Test
	public void secondBackQuitsAndStartsLockServices() {
		// BLOCKER_ON is true so that quitting starts the lock services.
		prefs.edit().putBoolean(FCLMain.BLOCKER_ON, true).commit();
		FCLMain main = open();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(FCLMain.menu.isMenuShowing());
		// 3100 ms is just past the 3 s window, so the next Back counts as a first press again.
		Host.run(3100);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse("after 3 s Back is a first press again", main.isFinishing());
		// Cleared here so the three services asserted below are only those started by the quitting
		// press.
		shadowOf(app).clearStartedServices();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		assertServices(new Intent[] {shadowOf(app).getNextStartedService(), shadowOf(app).getNextStartedService(),
				shadowOf(app).getNextStartedService()}, FC_ScreenService.class, DummyService.class, FC_DetectService.class);
	}
}

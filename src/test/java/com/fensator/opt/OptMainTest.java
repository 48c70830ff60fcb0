/*
 * Robolectric tests of the hub activity OptMain. The hub holds eight cards in fragment frames, and
 * each card's button opens a tool. Three arrays pair each frame with its button and tool by index.
 * assertOpened pops the next started activity, so each check consumes exactly one start. The side
 * menu is reached through the static OptMain.menu, and its state carries across the calls inside a
 * test.
 */
package com.fensator.opt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.fensator.appshare.AppShareMain;
import com.fensator.backup.BackupMain;
import com.fensator.bat.Battery;
import com.fensator.clean.CleanerPlus;
import com.fensator.fcl.FCLMain;
import com.fensator.gameboosterplus.GameBoosterMain;
import com.fensator.network.NetworkRestart;
import com.fensator.uninstaller.UninstallerMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptMainTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The eight frames, their card buttons and the tools the buttons open, in the same order. */
	private static final int[] FRAMES = { R.id.FrameFCL, R.id.FrameCL, R.id.FrameGB, R.id.FrameBAT,
			R.id.FrameUNS, R.id.FrameBackup, R.id.FrameAppShare, R.id.FrameNET };
	/**
	 * Must stay index-aligned with FRAMES; button i is looked up inside frame i.
	 */
	private static final int[] BUTTONS = { R.id.buttonFCL, R.id.buttonCleaner, R.id.buttonGB,
			R.id.buttonBAT, R.id.buttonUnisnsPlus, R.id.buttonBKPlus, R.id.buttonAppShare,
			R.id.buttonNETREST };
	/**
	 * Index-aligned with BUTTONS. Entries are compared by class name against the started intent's
	 * component.
	 */
	private static final Class<?>[] TOOLS = { FCLMain.class, CleanerPlus.class,
			GameBoosterMain.class, Battery.class, UninstallerMain.class, BackupMain.class,
			AppShareMain.class, NetworkRestart.class };

	private OptMain start() {
		OptMain act = Robolectric.buildActivity(OptMain.class).create().start().postCreate(null)
				.resume().get();
		// This is a bounded run, 200 ms of clock, so the cards settle without waiting on an
		// endless looper.
		Host.run(200);
		return act;
	}

	private void assertOpened(Class<?> tool) {
		// The queue is popped here. A button that started two activities would leave an extra that
		// breaks the next check.
		Intent started = shadowOf(app).getNextStartedActivity();
		// The tool's simple name becomes the failure message, naming which tool did not open.
		assertNotNull(tool.getSimpleName(), started);
		assertEquals(tool.getName(), started.getComponent().getClassName());
	}

	@Test
	public void launcherShowsTheEightCardsEachWithItsButton() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent is resolved from the manifest, so this checks that OptMain is the
		// launcher entry.
		assertEquals(OptMain.class.getName(), launch.getComponent().getClassName());
		OptMain act = start();
		for (int i = 0; i < FRAMES.length; i++) {
			assertNotNull(act.getFragmentManager().findFragmentById(FRAMES[i]));
			// Searching inside the frame proves the button belongs to that card and not just to
			// the window.
			assertNotNull(act.findViewById(FRAMES[i]).findViewById(BUTTONS[i]));
		}
	}

	@Test
	public void eachButtonOpensItsTool() {
		OptMain act = start();
		for (int i = 0; i < BUTTONS.length; i++) {
			act.findViewById(BUTTONS[i]).performClick();
			assertOpened(TOOLS[i]);
			// Both the view's click path and a direct onClick call must open the tool, and each
			// must start exactly one activity.
			act.onClick(act.findViewById(BUTTONS[i]));
			assertOpened(TOOLS[i]);
		}
	}

	@Test
	public void sideMenuRowOpensItsToolAndClosesTheMenu() {
		OptMain act = start();
		shadowOf(act).clickMenuItem(android.R.id.home);
		assertTrue(OptMain.menu.isMenuShowing());
		ListView list = (ListView) act.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		assertEquals(TOOLS.length, list.getAdapter().getCount());
		for (int i = 0; i < TOOLS.length; i++) {
			if (!OptMain.menu.isMenuShowing()) {
				// The menu is reopened on each pass because a row click closes it, as checked
				// below.
				OptMain.menu.toggle();
			}
			// Row position and ID are both i, matching TOOLS order.
			list.performItemClick(null, i, i);
			assertOpened(TOOLS[i]);
			assertFalse(OptMain.menu.isMenuShowing());
		}
	}

	@Test
	public void backShowsToastAndMenuThenExitsOnlyWithinThreeSeconds() {
		OptMain act = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back is not consumed. It shows the exit toast and opens the menu.
		assertFalse(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(act.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(OptMain.menu.isMenuShowing());
		Host.run(3100);
		// After 3.1 s the exit window has lapsed, so this back counts as a first press again. It
		// hides the menu, which the first press had opened, and does not finish.
		assertFalse(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(act.isFinishing());
		assertFalse(OptMain.menu.isMenuShowing());
		// A back within 3 s of the previous one is consumed and finishes the activity.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(act.isFinishing());
	}

	@Test
	public void cardsFlipAndKeepWorkingButtons() {
		OptMain act = start();
		Fragment[] before = new Fragment[FRAMES.length];
		for (int i = 0; i < FRAMES.length; i++) {
			before[i] = act.getFragmentManager().findFragmentById(FRAMES[i]);
		}
		// a card is drawn every 5.5 s; one draw in nine flips none, so a minute flips some
		Host.run(60000);
		int flipped = 0;
		for (int i = 0; i < FRAMES.length; i++) {
			Fragment now = act.getFragmentManager().findFragmentById(FRAMES[i]);
			// Identity comparison: a flip puts a new fragment instance into the frame.
			if (now != before[i]) {
				flipped++;
				// A flipped card keeps its fragment class, so it stays the same tool.
				assertEquals(before[i].getClass(), now.getClass());
				// a flipped card's button has no listener from onStart: its onClick attribute opens the tool
				act.findViewById(FRAMES[i]).findViewById(BUTTONS[i]).performClick();
				assertOpened(TOOLS[i]);
			}
		}
		// At least one of the eight frames must have changed within the minute.
		assertTrue(flipped > 0);
	}
}

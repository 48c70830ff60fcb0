/*
 * Tests the privacy cleaner screen: each test opens CleanerPlus, waits for its background scan to
 * fill a sticky-header list of automatic rows and manual rows, then checks titles, counts and
 * summaries, cleaning of checked rows, row taps, the settings menu with its auto-clean alarm, and
 * the Back key. Browser and Play search data come from FakeHistoryProvider, whose static maps hold
 * row and bookmark counts keyed by authority and table. Installed packages and the clipboard are
 * set in setUp, and the static state that outlives an activity is reset there before every test.
 */
package com.fensator.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.CallLog;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fensator.opt.Host;
import com.fensator.opt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class CleanerPlusTest {

	private Application app;
	/**
	 * Set by open and read by every helper below.
	 */
	private CleanerPlus act;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// needRefresh is static and scanned requires it false, so a value left by an earlier test
		// would stall waitScan.
		CleanerPlus.needRefresh = false;
		FakeHistoryProvider.rows.clear();
		FakeHistoryProvider.bookmarks.clear();
		// The same fake provider serves both authorities; its maps are keyed "authority/table".
		Robolectric.setupContentProvider(FakeHistoryProvider.class, "browser");
		Robolectric.setupContentProvider(FakeHistoryProvider.class,
				"com.android.vending.SuggestionsProvider");
		// Four rows with no bookmarks marked, so browser history counts 4.
		FakeHistoryProvider.rows.put("browser/bookmarks", 4);
		FakeHistoryProvider.rows.put("com.android.vending.SuggestionsProvider/suggestions", 3);
		// The two example packages add 1024 + 2048 = 3072 bytes, shown as "3.0 KB"; WhatsApp being
		// installed gives the last manual row.
		Host.installApp("com.example.a", "A", 100, 0, 1024);
		Host.installApp("com.example.b", "B", 100, 0, 2048);
		Host.installApp("com.whatsapp", "WhatsApp", 100, 0, 0);
		// The clip text becomes the Clipboard row's summary and is emptied by a clean.
		app.getSystemService(ClipboardManager.class).setPrimaryClip(
				ClipData.newPlainText("t", "secret"));
	}

	/** Opens the cleaner and waits until its scan has filled the list and hidden the panel. */
	private void open() {
		act = Robolectric.buildActivity(CleanerPlus.class).create().start().postCreate(null)
				.resume().visible().get();
		waitScan();
	}

	private void waitScan() {
		// Polls up to 60 times with 500 ms of Host.run each, 30 s in all, then fails naming the
		// scan.
		for (int i = 0; i < 60 && !scanned(); i++) {
			Host.run(500);
		}
		assertTrue("scan finished", scanned());
	}

	private boolean scanned() {
		// A rescan counts as finished only when the list has rows, no refresh is pending and the
		// scanning panel is gone.
		return adapter() != null && adapter().getCount() > 0 && !CleanerPlus.needRefresh
				&& act.findViewById(R.id.id_privacy_scanning_lin_layout)
						.getVisibility() == View.GONE;
	}

	private StickyListHeadersAdapter adapter() {
		return ((StickyListHeadersListView) act.findViewById(R.id.list)).getAdapter();
	}

	private CleanItem item(int i) {
		return (CleanItem) adapter().getItem(i);
	}

	private View row(int i) {
		// Builds a fresh row view with a throwaway parent; clicks on it act on the adapter's item.
		return adapter().getView(i, null, new FrameLayout(act));
	}

	private List<String> titles() {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter().getCount(); i++) {
			out.add(item(i).title);
		}
		return out;
	}

	// automatic rows with cache size, clipboard and counts; manual rows; two headers
	@Test
	public void scanListsBothSectionsWithCacheSize() {
		open();
		// The first four rows are automatic, the last four manual.
		assertEquals(Arrays.asList("System cache", "Clipboard", "Browser history",
				"Google Play searches", "Call log", "Messages", "Google Search history",
				"WhatsApp"), titles());
		assertEquals("3.0 KB", item(0).summary);
		assertEquals("secret", item(1).summary);
		assertEquals(4, item(2).numPrivacy);
		assertEquals("Browser history (4)",
				((TextView) row(2).findViewById(R.id.id_privacy_item_title)).getText().toString());
		// Headers at positions 0 and 4 each show their section title and a count of 4 rows.
		assertEquals(Arrays.asList("Automatic clean", "4"),
				Host.texts(adapter().getHeaderView(0, null, new FrameLayout(act))));
		assertEquals(Arrays.asList("Manual clean", "4"),
				Host.texts(adapter().getHeaderView(4, null, new FrameLayout(act))));
	}

	// a package whose size query fails adds nothing, and the scan still ends
	@Test
	@Config(shadows = Host.SizeQueries.class)
	public void scanEndsWhenASizeQueryFails() {
		// 4096 bytes whose query fails; the summary must stay at 3.0 KB.
		Host.installApp("com.example.cleanbroken", "Broken", 100, 0, 4096);
		Host.SizeQueries.failing.add("com.example.cleanbroken");
		open();
		assertEquals("3.0 KB", item(0).summary);
	}

	// Clean cleans the checked rows, toasts the cache size, rescans; nothing checked: toast
	@Test
	public void cleanButtonCleansCheckedRowsAndRescans() {
		// 4 visited pages and 2 bookmarks; 2 searches
		FakeHistoryProvider.rows.put("browser/bookmarks", 6);
		// Two of the six rows are bookmarks, leaving 4 visited pages as history.
		FakeHistoryProvider.bookmarks.put("browser/bookmarks", 2);
		FakeHistoryProvider.rows.put("browser/searches", 2);
		open();
		assertEquals(Arrays.asList("Browser history (4)", "Browser searches (2)"),
				Arrays.asList(item(2).title + " (" + item(2).numPrivacy + ")",
						item(3).title + " (" + item(3).numPrivacy + ")"));
		// the Play searches row is left unchecked
		row(4).findViewById(R.id.id_privacy_item_checkbox).performClick();
		View clean = act.findViewById(R.id.id_button_privacy_clean);
		clean.performClick();
		// The toast and the running total give only the cache size, 3072 bytes.
		assertEquals("3.0 KB of junk and private data cleaned", ShadowToast.getTextOfLatestToast());
		assertEquals(3072, CleanerPlus.getTotalCleaned(app));
		assertEquals("", CleanItem.getClipboard(app));
		// history and searches gone, the bookmarks kept
		assertEquals(2, (int) FakeHistoryProvider.rows.get("browser/bookmarks"));
		assertNull(FakeHistoryProvider.rows.get("browser/searches"));
		assertEquals(3, (int) FakeHistoryProvider.rows.get(
				"com.android.vending.SuggestionsProvider/suggestions"));

		// every checkbox was cleared by the pass
		clean.performClick();
		// The first clean cleared every checkbox, so this click only warns.
		assertEquals(app.getString(R.string.privacy_toast_select_something),
				ShadowToast.getTextOfLatestToast());

		waitScan();
		assertEquals("", item(1).summary);
		// Browser history and searches are empty now and their rows gone, so Play searches moves
		// to index 2 and the rescan checks it again.
		assertEquals("Google Play searches", item(2).title);
		assertTrue(item(2).isCheckboxSelected);

		// checked, the Play searches are cleared and the row leaves the list
		clean.performClick();
		assertNull(FakeHistoryProvider.rows.get(
				"com.android.vending.SuggestionsProvider/suggestions"));
		waitScan();
		assertFalse(titles().contains("Google Play searches"));
	}

	// the checkbox toggles; text and icon open the related screen
	@Test
	public void rowTapsToggleAndLaunch() {
		open();
		View clip = row(1);
		clip.findViewById(R.id.id_privacy_item_checkbox).performClick();
		// The Clipboard row starts checked, so the first click unchecks it.
		assertFalse(item(1).isCheckboxSelected);
		clip.findViewById(R.id.id_privacy_item_checkbox).performClick();
		assertTrue(item(1).isCheckboxSelected);
		// the clipboard has no screen to open
		clip.findViewById(R.id.id_privacy_item_text_lin).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());

		row(4).findViewById(R.id.id_privacy_item_text_lin).performClick();
		Intent calls = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, calls.getAction());
		assertEquals(CallLog.Calls.CONTENT_URI, calls.getData());

		// Row 7 is WhatsApp, the last manual row; its icon opens the app's details screen.
		row(7).findViewById(R.id.id_privacy_item_image_icon).performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.whatsapp", details.getDataString());

		// manual rows have no checkbox to tick
		row(4).findViewById(R.id.id_privacy_item_checkbox).performClick();
		assertFalse(item(4).isCheckboxSelected);
	}

	// auto-clean ON sets the alarm and asks options and frequency; OFF cancels it
	@Test
	public void settingsMenuSavesAndArmsAlarm() {
		open();
		MenuListFragment menu = (MenuListFragment) act.getSupportFragmentManager()
				.findFragmentById(R.id.menu_frame);
		ListAdapter rows = menu.getListAdapter();
		SharedPreferences pre = app.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		// Turning auto-clean on saves it, arms one alarm and opens the frequency dialog.
		rows.getView(0, null, menu.getListView()).findViewById(R.id.button_menu).performClick();
		assertTrue(pre.getBoolean(MenuListFragment.PREF_KEY_AUTOCLEAN, false));
		assertEquals(1, alarms.getScheduledAlarms().size());

		// the frequency dialog opens on top: "Every hour"
		AlertDialog freq = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(freq).clickOnItem(1);
		freq.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(10);
		// Item 1 is stored as 3,600,000 ms, one hour; the alarm count stays 1, so the alarm is
		// replaced, not added.
		assertEquals("3600000", pre.getString(MenuListFragment.PREF_KEY_CLEANFREQ, null));
		assertEquals(1, alarms.getScheduledAlarms().size());

		// Menu position 1 opens the clean-options dialog.
		menu.onListItemClick(menu.getListView(), null, 1, 1);
		AlertDialog opts = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(opts).clickOnItem(1);
		opts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(10);
		assertTrue(pre.getBoolean(MenuListFragment.PREF_CLIPBOARD, false));
		// After picking item 1 and confirming, both options read true.
		assertTrue(pre.getBoolean(MenuListFragment.PREF_SYSTEMCACHE, false));

		TextView notify = (TextView) rows.getView(3, null, menu.getListView())
				.findViewById(R.id.button_menu);
		// Notifications start ON; one click turns them off.
		assertEquals("ON", notify.getText().toString());
		notify.performClick();
		assertFalse(pre.getBoolean(MenuListFragment.PREF_KEY_CLEANNOTIFY, true));

		rows.getView(0, null, menu.getListView()).findViewById(R.id.button_menu).performClick();
		assertFalse(pre.getBoolean(MenuListFragment.PREF_KEY_AUTOCLEAN, true));
		// Turning auto-clean off cancels its alarm.
		assertEquals(0, alarms.getScheduledAlarms().size());

		// with auto-clean off, a new frequency is kept but arms nothing
		menu.onListItemClick(menu.getListView(), null, 2, 2);
		freq = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(freq).clickOnItem(2);
		freq.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(10);
		// Compared with the resource array entry, so the stored value follows the chosen item.
		assertEquals(app.getResources().getStringArray(R.array.cleanfreq_values_pro)[2],
				pre.getString(MenuListFragment.PREF_KEY_CLEANFREQ, null));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	// Back: the first press opens the menu, a second within 3 s leaves, after 3 s it re-arms
	@Test
	public void backTogglesMenuThenFinishesWithinThreeSeconds() {
		open();
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(CleanerPlus.menu.isMenuShowing());
		// 3.1 s is just past the 3 s window that started with the first press.
		Host.run(3100);
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With the window lapsed, this press only closes the menu and starts a new window.
		assertFalse(act.isFinishing());
		assertFalse(CleanerPlus.menu.isMenuShowing());
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The third press falls inside the new window and finishes the activity.
		assertTrue(act.isFinishing());
	}
}

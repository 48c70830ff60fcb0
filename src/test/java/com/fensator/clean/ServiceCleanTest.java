/*
 * Drives the cleaning service under Robolectric through its three entry points: the alarm armed by
 * ServiceUtilities.startClean, the AlarmClean receiver and the widget button. Each test writes
 * clean options to the preferences, triggers one entry point, and then runStartedService takes the
 * intent the app queued, builds ServiceClean from it and runs it until it stops itself. The test
 * then checks the clean notification's text, the running total, the clipboard and the next alarm.
 * setUp installs one app whose last argument, 2048, matches the "2.0 KB" and 2048 totals asserted
 * below, and it puts text on the clipboard so that clearing it can be seen.
 */
package com.fensator.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.fensator.opt.Host;
import com.fensator.opt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceCleanTest {

	private Application app;
	private SharedPreferences pre;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notes;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The tests write the clean options into this preferences file, and each assertion below
		// shows the service following them.
		pre = app.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Host.installApp("com.example.a", "A", 100, 0, 2048);
		app.getSystemService(ClipboardManager.class).setPrimaryClip(
				ClipData.newPlainText("t", "secret"));
	}

	/** Runs the service the app started until it stops itself. */
	private void runStartedService() {
		// getNextStartedService consumes the queued intent, so each call must follow exactly one
		// start request; the class-name check fails early if something else was started first.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ServiceClean.class.getName(), started.getComponent().getClassName());
		ServiceController<ServiceClean> c = Robolectric.buildService(ServiceClean.class, started)
				.create().startCommand(0, 1);
		// Checks at most 60 times, calling Host.run(200) between checks, so a service that never
		// stops fails the assertion below instead of hanging the test.
		for (int i = 0; i < 60 && !shadowOf(c.get()).isStoppedBySelf(); i++) {
			Host.run(200);
		}
		assertTrue("service finished", shadowOf(c.get()).isStoppedBySelf());
	}

	private String noteText() {
		// Null when no clean notification was posted, which is how the threshold case and the
		// notify-off case are checked.
		Notification n = notes.getNotification(ServiceUtilities.NOTIFICATION_ID_CLEAN);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	// the alarm starts ServiceClean, which cleans the chosen options, re-arms and notifies
	@Test
	public void alarmRunsScheduledClean() {
		// Three rows under "browser/bookmarks", one of them a bookmark, so a delete with "bookmark
		// = 0" should leave exactly 1.
		FakeHistoryProvider.rows.put("browser/bookmarks", 3);
		FakeHistoryProvider.bookmarks.put("browser/bookmarks", 1);
		Robolectric.setupContentProvider(FakeHistoryProvider.class, "browser");
		pre.edit().putBoolean(MenuListFragment.PREF_KEY_AUTOCLEAN, true)
				.putBoolean(MenuListFragment.PREF_CLIPBOARD, true)
				.putBoolean(MenuListFragment.PREF_BROWSERHISTORY, true).commit();
		ServiceUtilities.startClean(app);
		// Fires the alarm that startClean set by hand instead of waiting for its trigger time.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Host.run(100);
		runStartedService();

		assertEquals("Cleaned 2.0 KB", noteText());
		assertEquals(2048, CleanerPlus.getTotalCleaned(app));
		assertEquals("", CleanItem.getClipboard(app));
		// the history is cleared, the bookmark kept
		assertEquals(1, (int) FakeHistoryProvider.rows.remove("browser/bookmarks"));
		FakeHistoryProvider.bookmarks.clear();
		// re-armed for the default frequency, a day
		long next = alarms.peekNextScheduledAlarm().triggerAtTime;
		// The 5000 ms tolerance covers the time that passes between re-arming and this check.
		assertTrue(Math.abs(SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY - next) < 5000);
	}

	// The scheduled clean's rules: auto-clean off, the cache threshold, the notification switch
	@Test
	public void scheduledCleanFollowsSettings() {
		// With auto-clean never set, the receiver starts no service.
		new AlarmClean().onReceive(app, new Intent(app, AlarmClean.class));
		assertNull(shadowOf(app).getNextStartedService());

		// "every 15 minutes, cache over 50 MB": 2 KB is not cleaned
		pre.edit().putBoolean(MenuListFragment.PREF_KEY_AUTOCLEAN, true)
				.putBoolean(MenuListFragment.PREF_CLIPBOARD, true)
				.putString(MenuListFragment.PREF_KEY_CLEANFREQ, "-50").commit();
		// The 2048-byte cache is below the threshold, so nothing is cleaned: there is no
		// notification and the clipboard keeps its text, yet the alarm is still re-armed 15
		// minutes ahead.
		new AlarmClean().onReceive(app, new Intent(app, AlarmClean.class));
		runStartedService();
		assertNull(noteText());
		assertEquals("secret", CleanItem.getClipboard(app));
		// The three-argument form compares the values as doubles with a 5000 ms delta.
		assertEquals(15 * 60 * 1000L,
				alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime(), 5000);

		// notification off: cleaned without a notification
		pre.edit().putString(MenuListFragment.PREF_KEY_CLEANFREQ, "1")
				.putBoolean(MenuListFragment.PREF_KEY_CLEANNOTIFY, false).commit();
		// With frequency "1" and notifications off, the clipboard is cleared but noteText stays
		// null.
		new AlarmClean().onReceive(app, new Intent(app, AlarmClean.class));
		runStartedService();
		assertNull(noteText());
		assertEquals("", CleanItem.getClipboard(app));
	}

	// The scheduled and widget cleans end when a size query fails; a free that fails counts none
	@Test
	@Config(shadows = Host.SizeQueries.class)
	public void cleansEndWhenAQueryFailsAndCountNothingWhenTheFreeFails() {
		// A second app whose size query Host.SizeQueries makes fail; the scheduled clean still
		// finishes and reports only the 2.0 KB of the first app.
		Host.installApp("com.example.broken", "Broken", 100, 0, 4096);
		Host.SizeQueries.failing.add("com.example.broken");
		pre.edit().putBoolean(MenuListFragment.PREF_KEY_AUTOCLEAN, true).commit();
		new AlarmClean().onReceive(app, new Intent(app, AlarmClean.class));
		runStartedService();
		assertEquals("Cleaned 2.0 KB", noteText());

		// A widget clean whose free step fails: the total stays at the 2048 from the scheduled
		// run.
		Host.SizeQueries.freeFails = true;
		app.startService(new Intent(app, ServiceClean.class).putExtra(ServiceClean.ISFROMWIDGET, true));
		runStartedService();
		Host.SizeQueries.freeFails = false;
		assertEquals(2048, CleanerPlus.getTotalCleaned(app));
		// The plain success string followed by a period, with no size, is what the notification
		// shows when nothing was counted.
		assertEquals(app.getString(R.string.cl_clean_suc) + ".", noteText());
	}

	// the widget's button reaches AllWidgetIntentReceiver, which runs the widget clean
	@Test
	public void widgetButtonRunsWidgetClean() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Creates a widget from the real layout, so the click below goes through the button's own
		// intent.
		int id = widgets.createWidget(CleanWidgets.class, R.layout.cl_allwidget_layout);
		widgets.getViewFor(id).findViewById(R.id.widget_button_cl).performClick();
		Host.run(100);
		// Uses peek rather than get so the intent stays queued for runStartedService to consume.
		Intent started = shadowOf(app).peekNextStartedService();
		assertTrue(started.getBooleanExtra(ServiceClean.ISFROMWIDGET, false));
		runStartedService();

		assertEquals("Cleaned 2.0 KB", noteText());
		assertEquals(2048, CleanerPlus.getTotalCleaned(app));
		// the widget clean ignores the options: the clipboard stays
		assertEquals("secret", CleanItem.getClipboard(app));
	}
}

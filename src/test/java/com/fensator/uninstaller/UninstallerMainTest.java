/*
 * Robolectric tests of the uninstaller screen. Apps are installed through Host.installApp with
 * chosen sizes, and an app's idle time is set through its APK's modification time. The screen
 * scans the apps and shows them in a list, which is checked in each sort order, when size queries
 * fail, and when the app is removed. Uninstalls are checked as ACTION_DELETE intents. Pressing
 * back arms an alarm whose receiver starts ServiceIdleApps, and that service posts a notification
 * of the most idle apps.
 */
package com.fensator.uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.fensator.opt.Host;
import com.fensator.opt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UninstallerMainTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Set by start() so a test can later pause, stop and destroy the same activity.
	 */
	private ActivityController<UninstallerMain> controller;

	private UninstallerMain start() {
		// shown before resume: once resumed the screen reposts a runnable with no delay, and
		// visible() runs the main looper until nothing is due
		controller = Robolectric.buildActivity(UninstallerMain.class).create().start()
				.postCreate(null).visible().resume();
		// Three seconds of clock gives the scan time to fill the list.
		Host.run(3000);
		return controller.get();
	}

	private static InstalledAppInfo row(ListView list, int i) {
		return (InstalledAppInfo) list.getAdapter().getItem(i);
	}

	/** Makes the app's APK look last changed the given number of days ago. */
	private static void idleFor(File apk, int days) {
		// The 24L makes the product a long. Seventy days is 6,048,000,000 ms, which would overflow
		// an int.
		apk.setLastModified(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
	}

	@Test
	public void listsUserAppsWithSizeAndIdleTimeInEachSortOrder() {
		idleFor(Host.installApp("com.example.big", "Big", 3000, 0, 0), 0);
		idleFor(Host.installApp("com.example.old", "Old", 100, 0, 0), 70);
		// The label "Aardvark" differs from the package name, so the alphabetical order is shown
		// to use labels.
		idleFor(Host.installApp("com.example.mid", "Aardvark", 2000, 0, 0), 10);
		UninstallerMain act = start();
		ListView list = (ListView) act.findViewById(R.id.game_list);
		assertEquals(3, list.getAdapter().getCount());
		// size is the default order, largest first
		assertEquals("Big", row(list, 0).appName);
		// Old, the smallest at 100, ends the size order.
		assertEquals("Old", row(list, 2).appName);
		// Seventy days comes from the APK's modification time.
		assertEquals(70, row(list, 2).lastLaunchDay);
		// Row 1 is the 10-day app, shown as one week. The 70-day app in row 2 is shown as two
		// months.
		assertEquals("Idle: 1 week", row(list, 1).dayStr);
		assertEquals("Idle: 2 months", row(list, 2).dayStr);

		shadowOf(act).clickMenuItem(UninstallerMain.SORT_ORDER_IDLE);
		Host.run(3000);
		// Idle order puts the most idle first: Old at 70 days leads and Big at 0 days is last.
		assertEquals("Old", row(list, 0).appName);
		assertEquals("Big", row(list, 2).appName);

		shadowOf(act).clickMenuItem(UninstallerMain.SORT_ORDER_ALPHA);
		Host.run(3000);
		// Alphabetical order by label puts Aardvark first and Old last.
		assertEquals("Aardvark", row(list, 0).appName);
		assertEquals("Old", row(list, 2).appName);
	}

	/** The scan ends when a size query fails (that app left out) or an app goes mid-scan. */
	@Test
	@Config(shadows = Host.SizeQueries.class)
	public void scanEndsWhenASizeQueryFailsOrAnAppIsRemoved() {
		Host.installApp("com.example.unbroken", "Broken", 100, 0, 0);
		// The shadow's sets are static, so these entries apply to every query made in this test.
		Host.SizeQueries.failing.add("com.example.unbroken");
		idleFor(Host.installApp("com.example.ungone", "Gone", 100, 0, 0), 70);
		Host.SizeQueries.removed.add("com.example.ungone");
		UninstallerMain act = start();
		ListView list = (ListView) act.findViewById(R.id.game_list);
		// Only one app reaches the list. The one whose query throws is absent.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Gone", row(list, 0).appName);
		// The app removed after measuring is listed, but with 0 idle days despite its 70-day
		// modification time.
		assertEquals(0, row(list, 0).lastLaunchDay);
	}

	@Test
	public void scanWithNoUserAppsEndsWithTheEmptyText() {
		UninstallerMain act = start();
		// An extra second is run before reading the empty text, with no user apps installed.
		Host.run(1000);
		assertEquals(act.getString(R.string.app_game_empty_null),
				((android.widget.TextView) act.findViewById(R.id.game_empty)).getText().toString());
	}

	@Test
	public void uninstallsCheckedAndSwipedAppsAndAsksForAChoiceOtherwise() {
		Host.installApp("com.example.big", "Big", 3000, 0, 0);
		Host.installApp("com.example.small", "Small", 100, 0, 0);
		UninstallerMain act = start();
		ListView list = (ListView) act.findViewById(R.id.game_list);

		act.findViewById(R.id.id_button_uninstaller).performClick();
		// With nothing chosen, the uninstall button only shows this toast and starts nothing.
		assertEquals(act.getString(R.string.un_uninstall_toast_not_suc), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Row 1 is Small, because size order puts Big first. Its checkbox area is clicked on a
		// freshly built row view.
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.id_task_checkbox_lin).performClick();
		act.findViewById(R.id.id_button_uninstaller).performClick();
		Intent delete = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		// Each uninstall is a DELETE intent carrying a package: URI.
		assertEquals("package:com.example.small", delete.getDataString());
		// Only the checked app is sent; Big gets no intent.
		assertNull(shadowOf(app).getNextStartedActivity());

		// This calls the swipe-dismiss callback directly, for position 0, which is Big.
		act.onDismiss(list, new int[] { 0 });
		assertEquals("package:com.example.big", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void backArmsTheIdleAlarmWhoseServiceNotifiesTheMostIdleApps() {
		// Four apps with idle times of 1, 50, 20 and 30 days fix the expected order in the
		// notification.
		idleFor(Host.installApp("com.example.a", "A", 1, 0, 0), 1);
		idleFor(Host.installApp("com.example.b", "B", 1, 0, 0), 50);
		idleFor(Host.installApp("com.example.c", "C", 1, 0, 0), 20);
		idleFor(Host.installApp("com.example.d", "D", 1, 0, 0), 30);
		UninstallerMain act = start();
		// Back is consumed here and finishes the screen, unlike a plain exit.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(act.isFinishing());
		// The screen is taken all the way to destroy before looking for the alarm.
		controller.pause().stop().destroy();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		// The alarm's pending intent targets the AlarmIdleApps receiver.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmIdleApps.class.getName(), fired.getComponent().getClassName());

		// The receiver is invoked directly with the fired intent, and it starts the service.
		new AlarmIdleApps().onReceive(app, fired);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ServiceIdleApps.class.getName(), service.getComponent().getClassName());
		// The service is built from the started intent and given one start command.
		Robolectric.buildService(ServiceIdleApps.class, service).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// the service's task runs on a real background thread
		Host.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());

		Notification n = shadowOf(nm).getNotification(ServiceIdleApps.NOTIFICATION_ID_IDLE);
		assertNotNull(n);
		// Apps appear most idle first (B 50, D 30, C 20), each followed by ", ". A, at one day, is
		// left out.
		assertEquals("B, D, C, ", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// Tapping the notification opens the uninstaller screen.
		assertEquals(UninstallerMain.class.getName(), open.getComponent().getClassName());
		// The idle sort order is now stored in the shared preferences under the uninstaller sort
		// key.
		assertEquals(UninstallerMain.SORT_ORDER_IDLE,
				app.getSharedPreferences("gamebooster_pref", 0).getInt(UninstallerMain.SORT_UNINSTALLER, 0));
	}
}

/*
 * Tests the lock path. FC_DetectService watches the front task and starts FCrash over a blocked
 * app; FCrash's OK button either goes home or, on a long press, unlocks the app; and
 * FC_ScreenService reacts to screen broadcasts through UpdateService. front() sets the foreground
 * task through the ActivityManager shadow and clears previously started activities, so each later
 * check sees only what followed. Detection results are awaited in real time, so nextStarted polls
 * with sleeps. The static unlock state is reset in setUp and the service is destroyed in tearDown,
 * so neither leaks into the next test.
 */
package com.fensator.fcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.fensator.opt.Host;
import com.fensator.opt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FC_LockTest {
	private Application app;
	private SharedPreferences prefs;
	private ServiceController<FC_DetectService> detect;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE);
		Host.installApp("com.example.a", "Alpha", 100, 0, 0);
		Host.installApp("com.example.b", "Bravo", 100, 0, 0);
		// Only Alpha is blocked; Bravo serves as an app that is not blocked.
		prefs.edit().putString(FCLMain.BLOCK_LIST, "com.example.a").commit();
		// setUnlocked is static; passing null clears any unlock left by an earlier test.
		FC_DetectService.setUnlocked(null);
	}

	@After
	public void tearDown() {
		// Destroys the service here as well, because a test that fails early would otherwise leave
		// detection running into the next test.
		if (detect != null)
			detect.destroy();
	}

	private void front(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Only topActivity is filled in, with an activity class name made up from the package.
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		shadowOf(app).clearNextStartedActivities();
	}

	/** The next activity started within two seconds of real time, or null. */
	private Intent nextStarted() throws InterruptedException {
		Intent i = null;
		// 100 tries of 20 ms give the two-second window; a null result means nothing was started
		// in that time, which the tests read as "not covered".
		for (int n = 0; n < 100 && (i = shadowOf(app).getNextStartedActivity()) == null; n++)
			Thread.sleep(20);
		return i;
	}

	private FCrash crash(Intent i) {
		return Robolectric.buildActivity(FCrash.class, i).create().start().resume().visible().get();
	}

	// a blocked app in front brings FCrash; OK goes home; the long press uncovers the app
	@Test
	public void blockedAppInFrontIsCovered() throws Exception {
		front("com.example.a");
		detect = Robolectric.buildService(FC_DetectService.class).create().startCommand(0, 1);
		assertEquals(59, shadowOf(detect.get()).getLastForegroundNotificationId());
		Intent show = nextStarted();
		assertEquals(FCrash.class.getName(), show.getComponent().getClassName());
		assertEquals("com.fensator.fcl.fake.show", show.getAction());
		assertEquals("com.example.a", show.getStringExtra("blockedPackageName"));

		FCrash fc = crash(show);
		// front() also clears started activities, so the HOME intent read after OK is the first
		// one found.
		front(app.getPackageName());
		assertEquals("Unfortunately, Alpha has stopped.", ((TextView) fc.findViewById(R.id.fc_crash_message)).getText().toString());
		// The hint is hidden on a real cover; in practise mode it is visible.
		assertEquals(View.GONE, fc.findViewById(R.id.fc_crash_hint).getVisibility());
		fc.findViewById(R.id.fc_crash_ok).performClick();
		assertTrue(fc.isFinishing());
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		fc = crash(show);
		// The long press unlocks Alpha, so with Alpha back in front nothing is started within two
		// seconds.
		fc.findViewById(R.id.fc_crash_ok).performLongClick();
		assertTrue(fc.isFinishing());
		front("com.example.a");
		assertNull("unlocked", nextStarted());
	}

	// the unlock lasts until another app comes to the front; the block list is reloaded on needUpdate
	@Test
	public void unlockEndsAndBlockListReloads() throws Exception {
		front("com.example.a");
		detect = Robolectric.buildService(FC_DetectService.class).create().startCommand(0, 1);
		assertTrue(nextStarted() != null);
		// Sets the unlock directly, as the long press would.
		FC_DetectService.setUnlocked("com.example.a");
		// Passing through this app's own package keeps the unlock, and Bravo in front is not
		// covered; Bravo taking the front ends the unlock, so Alpha is covered again after it.
		front(app.getPackageName());
		front("com.example.a");
		assertNull("still unlocked after FCrash itself", nextStarted());
		front("com.example.b");
		assertNull("not blocked", nextStarted());
		front("com.example.a");
		assertEquals("com.example.a", nextStarted().getStringExtra("blockedPackageName"));

		front("com.example.b");
		// Bravo is added while it is already in front; the list is re-read only once needUpdate is
		// raised, after which Bravo is covered and the flag is lowered.
		prefs.edit().putString(FCLMain.BLOCK_LIST, "com.example.a@@com.example.b").commit();
		FCLMain.needUpdate = true;
		assertEquals("com.example.b", nextStarted().getStringExtra("blockedPackageName"));
		assertFalse(FCLMain.needUpdate);

		detect.destroy();
		detect = null;
		// Waits 400 ms of real time after destroy so any pending check would have run before the
		// assertion that nothing is started.
		Thread.sleep(400);
		front("com.example.a");
		assertNull("stopped", nextStarted());
	}

	/**
	 * Sends a screen broadcast, takes the UpdateService intent that FC_ScreenService's receiver
	 * started, and runs it. It returns null when nothing was started, as with the blocker off or
	 * the receiver unregistered.
	 */
	private Intent screen(String action) {
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(action));
		Host.run(100);
		Intent update = shadowOf(app).getNextStartedService();
		if (update != null)
			Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
		return update;
	}

	// screen off hides a blocked app and stops detection; screen on restarts it
	@Test
	public void screenOffHidesAndScreenOnRestarts() {
		prefs.edit().putBoolean(FCLMain.BLOCKER_ON, true).commit();
		ServiceController<FC_ScreenService> sc = Robolectric.buildService(FC_ScreenService.class).create().startCommand(0, 1);
		front("com.example.a");
		// The screen_state extra is true for screen off and false for screen on.
		assertTrue(screen(Intent.ACTION_SCREEN_OFF).getBooleanExtra("screen_state", false));
		// Takes the last stopped service, because other stops may be queued before it.
		assertEquals(FC_DetectService.class.getName(), lastStopped().getComponent().getClassName());
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		assertFalse(screen(Intent.ACTION_SCREEN_ON).getBooleanExtra("screen_state", true));
		assertEquals(DummyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// DummyService's foreground notification carries this app's package URI in its content
		// intent.
		Notification note = shadowOf(Robolectric.buildService(DummyService.class).create().startCommand(0, 1).get()).getLastForegroundNotification();
		assertEquals("package:" + app.getPackageName(), shadowOf(note.contentIntent).getSavedIntent().getDataString());
		assertEquals(FC_DetectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		front("com.example.b");
		screen(Intent.ACTION_SCREEN_OFF);
		assertNull("not blocked: stays in front", shadowOf(app).getNextStartedActivity());
		front(app.getPackageName());
		screen(Intent.ACTION_SCREEN_OFF);
		assertTrue("the locker itself is hidden", shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// With the blocker off, screen on starts nothing. The blocker is turned back on afterwards
		// so that the null after destroy can only come from the unregistered receiver.
		prefs.edit().putBoolean(FCLMain.BLOCKER_ON, false).commit();
		assertNull("blocker off", screen(Intent.ACTION_SCREEN_ON));
		prefs.edit().putBoolean(FCLMain.BLOCKER_ON, true).commit();
		sc.destroy();
		assertNull("unregistered", screen(Intent.ACTION_SCREEN_OFF));
	}

	/**
	 * Drains the stopped-service queue and keeps the last entry.
	 */
	private Intent lastStopped() {
		Intent last = null;
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
			last = i;
		return last;
	}

	// practising the gesture, then FCLMain locks itself on opening
	@Test
	public void practiseThenFCLMainLocksItself() {
		// HASPRACTISED is set false so the long press in practise mode has something to set.
		prefs.edit().putBoolean(FCLMain.HASPRACTISED, false).commit();
		Intent i = new Intent("com.fensator.fcl.fake.practise", null, app, FCrash.class);
		i.putExtra("blockedPackageName", app.getPackageName());
		FCrash fc = crash(i);
		assertEquals("Unfortunately, Fensator Optimizer has stopped.", ((TextView) fc.findViewById(R.id.fc_crash_message)).getText().toString());
		assertEquals(View.VISIBLE, fc.findViewById(R.id.fc_crash_hint).getVisibility());
		fc.findViewById(R.id.fc_crash_ok).performLongClick();
		assertTrue(fc.isFinishing());
		assertTrue(prefs.getBoolean(FCLMain.HASPRACTISED, false));

		shadowOf(app).clearNextStartedActivities();
		// create() alone is enough: once practise is done, FCLMain starts the show-mode FCrash
		// over itself as it is created.
		Robolectric.buildActivity(FCLMain.class).create();
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(FCrash.class.getName(), lock.getComponent().getClassName());
		assertEquals("com.fensator.fcl.fake.show", lock.getAction());
		assertEquals(app.getPackageName(), lock.getStringExtra("blockedPackageName"));
	}
}

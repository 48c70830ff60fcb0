/*
 * Exercises the saver's screen cycle: ScreenService turns screen broadcasts into UpdateService
 * starts, screen off logs and arms OffAlarm and Alarm00, BatOff switches Wi-Fi, Bluetooth, sync
 * and data off while the device is locked, each BatService run reopens the radios through BatOn
 * for a window and then starts BatOff, and screen on runs BatOn and cancels both alarms. Services
 * are driven by hand through Saver.run and Saver.ring. The setup leaves the saver on with a locked
 * device, Wi-Fi connected, mobile down, and Bluetooth and sync on. Further tests pin the next-run
 * time by hour of day, what BatOn restores, a Wi-Fi-only device and refused data switches.
 */
package com.fensator.bat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.fensator.opt.Host;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SaverScreenTest {

	/**
	 * Radios the tests read after each service run; both are set up in saverOn.
	 */
	WifiManager wifi;
	BluetoothAdapter bt;

	/** The saver on; the device locked, with Wi-Fi connected, Bluetooth and sync on. */
	@Before
	public void saverOn() {
		// runbattery true is the saver's on switch, read by every service below.
		Saver.myPref().edit().putBoolean("runbattery", true).commit();
		shadowOf((KeyguardManager) Saver.app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		// Mobile down and Wi-Fi connected, so BatOff has Wi-Fi to turn off and no data to turn
		// off.
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		wifi = (WifiManager) Saver.app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		ContentResolver.setMasterSyncAutomatically(true);
	}

	static void network(int type, NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) Saver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only type and state vary between tests; detailed state is null, subtype 0 and the
		// network always reported available.
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, state));
	}

	/** The screen goes off or on while ScreenService runs; UpdateService takes the change. */
	static void screen(boolean off) {
		// Only a live ScreenService reacts; once it is destroyed the same broadcast starts
		// nothing.
		Saver.app().sendBroadcast(new Intent(off ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
		Host.run(50);
		Intent update = Saver.started(UpdateService.class);
		// The default is the opposite of the expected flag, so a missing screen_state extra fails.
		assertEquals(off, update.getBooleanExtra("screen_state", !off));
		Saver.run(UpdateService.class, update);
	}

	@Test
	public void screenOffSwitchesRadiosOffAndScreenOnBringsThemBack() {
		// Kept as a controller so the service can be destroyed at the end of the test.
		ServiceController<ScreenService> screenService = Robolectric.buildService(ScreenService.class).create().startCommand(0, 1);
		// ScreenService runs in the foreground under notification id 59.
		assertEquals(59, shadowOf(screenService.get()).getLastForegroundNotificationId());

		screen(true);
		// OffAlarm is set about 30 s after screen off, checked within 1 s.
		assertEquals(System.currentTimeMillis() + 30000, Saver.alarm(OffAlarm.class).triggerAtTime, 1000);
		assertTrue(Saver.log().contains(": Screen OFF"));

		// The OffAlarm broadcast leads to a BatOff start, which is then run to completion.
		Saver.ring(OffAlarm.class);
		Saver.run(BatOff.class, Saver.started(BatOff.class));
		assertFalse(wifi.isWifiEnabled());
		assertFalse(bt.isEnabled());
		assertFalse(ContentResolver.getMasterSyncAutomatically());
		assertTrue(Saver.log().contains(": Turned OFF WiFi"));
		// Connectivity is updated to match, so BatOn later sees Wi-Fi down and turns it back on.
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);

		// BAT SAVE RUN: a window with the radios back, then BatOff again after listprefwait
		Saver.ring(Alarm00.class);
		ServiceController<BatService> run = Robolectric.buildService(BatService.class, Saver.started(BatService.class)).create().startCommand(0, 1);
		Saver.started(BatOn.class);
		// The run re-arms Alarm00 for the next run before its window ends.
		assertTrue(Saver.alarm(Alarm00.class).triggerAtTime > System.currentTimeMillis());
		// 30 s of posted time is enough here for the window to close and BatOff to start.
		Host.run(30000);
		Saver.started(BatOff.class);
		assertTrue(shadowOf(run.get()).isStoppedBySelf());

		screen(false);
		// The screen-on update starts BatOn, which restores what BatOff turned off.
		Saver.run(BatOn.class, Saver.started(BatOn.class));
		assertTrue(wifi.isWifiEnabled());
		assertTrue(bt.isEnabled());
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertTrue(Saver.log().contains(": Turned ON WiFi"));
		assertTrue(Saver.log().contains(": Screen ON"));
		// Screen on cancels both the pending shutdown and the next run.
		assertNull(Saver.alarm(OffAlarm.class));
		assertNull(Saver.alarm(Alarm00.class));

		screenService.destroy();
		Saver.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.run(50);
		// With ScreenService gone, screen off no longer starts UpdateService.
		assertNull(shadowOf(Saver.app()).getNextStartedService());
	}

	static void update(boolean off) {
		// Goes straight to UpdateService, skipping the broadcast and ScreenService.
		Saver.run(UpdateService.class, new Intent(Saver.app(), UpdateService.class).putExtra("screen_state", off));
	}

	static Intent batService() {
		return new Intent(Saver.app(), BatService.class);
	}

	@Test
	public void runStopsWithScreenOnOrSaverOff() {
		// the screen comes on inside the window: no BatOff after it
		ServiceController<BatService> run = Robolectric.buildService(BatService.class, batService()).create().startCommand(0, 1);
		Saver.started(BatOn.class);
		update(false);
		// A screen-on update stops the running BatService.
		assertTrue(Saver.stopped(BatService.class));
		run.destroy();
		// Time passes the end of the window; with the run stopped, no BatOff follows.
		Host.run(30000);
		assertNull(Saver.next(BatOff.class));

		// the saver off: screen off arms nothing, a run starts nothing, BatOff leaves the radios
		Saver.myPref().edit().putBoolean("runbattery", false).commit();
		// Drops starts queued so far, so the null check below sees only what the saver-off run
		// starts.
		shadowOf(Saver.app()).clearStartedServices();
		update(true);
		assertTrue(Saver.alarms().getScheduledAlarms().isEmpty());
		BatService idle = Saver.run(BatService.class, batService());
		// With the saver off a run stops itself without starting BatOn or BatOff.
		assertTrue(shadowOf(idle).isStoppedBySelf());
		assertNull(shadowOf(Saver.app()).getNextStartedService());
		Saver.run(BatOff.class, new Intent(Saver.app(), BatOff.class));
		// BatOff with the saver off leaves Wi-Fi and Bluetooth on.
		assertTrue(wifi.isWifiEnabled());
		assertTrue(bt.isEnabled());
	}

	@Test
	public void nextRunFollowsDayAndNight() {
		TimeZone zone = TimeZone.getDefault();
		// local hour, day interval (units of 5 minutes), minutes to the next run
		int[][] cases = { { 12, 3, 15 }, { 3, 3, 120 }, { 6, 3, 15 }, { 23, 3, 120 }, { 22, 12, 120 }, { 21, 12, 60 } };
		try {
			for (int[] c : cases) {
				Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// Offset that puts local time at hour c[0]; the +36 keeps the remainder positive
				// and −12 maps it into −12..+11 hours, e.g. for 12 when UTC is 20: (12 − 20 + 36)
				// % 24 − 12 = −8, so UTC−8 gives 12.
				TimeZone.setDefault(new SimpleTimeZone(((c[0] - now.get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12) * 3600000, "test"));
				PreferenceManager.getDefaultSharedPreferences(Saver.app()).edit().putString("listprefbatsaveintday", "" + c[1]).commit();
				long t0 = System.currentTimeMillis();
				update(true);
				// In the day the next run is the interval times 5 minutes (3 gives 15, 12 gives 60
				// at 21); at 22, 23 and 3 it is 120 minutes whatever the interval.
				assertEquals("screen off at " + c[0], t0 + c[2] * 60000L, Saver.alarm(Alarm00.class).triggerAtTime, 1000);
				t0 = System.currentTimeMillis();
				Saver.run(BatService.class, batService());
				// A BatService run schedules the following run by the same rule.
				assertEquals("run at " + c[0], t0 + c[2] * 60000L, Saver.alarm(Alarm00.class).triggerAtTime, 1000);
			}
		} finally {
			// Restored even when a case fails, so later tests keep the real zone.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void batOnBringsBackOnlyWhatBatOffTurnedOff() {
		// unlocked: nothing goes off
		shadowOf((KeyguardManager) Saver.app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		// Bluetooth is off before any BatOff runs, so BatOff never switches it and BatOn must not
		// turn it on.
		shadowOf(bt).setEnabled(false);
		Saver.run(BatOff.class, new Intent(Saver.app(), BatOff.class));
		assertTrue(wifi.isWifiEnabled());

		// locked, with data and Wi-Fi up and Bluetooth that the user had off
		shadowOf((KeyguardManager) Saver.app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		Saver.run(BatOff.class, new Intent(Saver.app(), BatOff.class));
		assertFalse(wifi.isWifiEnabled());
		assertTrue(Saver.log().contains(": Turned OFF Data connection"));
		// havetoturnondata records that data was switched off and must be restored.
		assertTrue(Saver.myPref().getBoolean("havetoturnondata", false));

		// Wi-Fi comes back first, data on the next screen on; Bluetooth stays off
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		// The first BatOn restores Wi-Fi only; data waits for the next one.
		Saver.run(BatOn.class, new Intent(Saver.app(), BatOn.class));
		assertTrue(wifi.isWifiEnabled());
		assertFalse(Saver.log().contains(": Turned ON Data connection"));
		Saver.run(BatOn.class, new Intent(Saver.app(), BatOn.class));
		assertTrue(Saver.log().contains(": Turned ON Data connection"));
		// The second BatOn restores data and clears the flag.
		assertFalse(Saver.myPref().getBoolean("havetoturnondata", true));
		assertFalse(bt.isEnabled());
	}

	// a WiFi-only tablet: no mobile network info at all
	@Test
	public void wifiOnlyDeviceTurnsWifiOffAndBackOn() {
		ConnectivityManager cm = (ConnectivityManager) Saver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null mobile entry means no mobile network at all; BatOff must still turn Wi-Fi off and
		// stop.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		BatOff off = Saver.run(BatOff.class, new Intent(Saver.app(), BatOff.class));
		// Waits again for the self-stop, which the next line asserts.
		Host.runUntil(() -> shadowOf(off).isStoppedBySelf());
		assertTrue(shadowOf(off).isStoppedBySelf());
		assertFalse(wifi.isWifiEnabled());
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		BatOn on = Saver.run(BatOn.class, new Intent(Saver.app(), BatOn.class));
		Host.runUntil(() -> shadowOf(on).isStoppedBySelf());
		assertTrue(wifi.isWifiEnabled());
	}

	/** The system's data switches, where the hidden methods refuse the call. */
	static class RefusingConnectivity extends IConnectivityManager.Default {
		/**
		 * Throws SecurityException when asked to switch mobile data.
		 */
		void setMobileDataEnabled(boolean on) {
			throw new SecurityException();
		}
	}

	/**
	 * Both data switches throw SecurityException, so neither telephony route can change data.
	 */
	static class RefusingTelephony extends ITelephony.Default {
		void disableDataConnectivity() {
			throw new SecurityException();
		}

		void enableDataConnectivity() {
			throw new SecurityException();
		}
	}

	// mobile data on, Wi-Fi off; both ways of switching data throw: each is tried once and the run ends
	@Test
	public void refusedDataSwitchesStillFinishTheRun() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) Saver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// ConnectivityManager forwards to its mService binder; setting the field by reflection
		// sends its data calls to RefusingConnectivity.
		Field service = ConnectivityManager.class.getDeclaredField("mService");
		service.setAccessible(true);
		service.set(cm, new RefusingConnectivity());
		// Telephony lookups through the service manager now return the refusing binder.
		ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, ITelephony.class, new RefusingTelephony());
		// getITelephony then asks the service manager instead of a handle kept from an earlier run
		TelephonyManager.disableServiceHandleCaching();
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		BatOff off = Saver.run(BatOff.class, new Intent(Saver.app(), BatOff.class));
		Host.runUntil(() -> shadowOf(off).isStoppedBySelf());
		assertTrue(shadowOf(off).isStoppedBySelf());
		// BatOff still stops and logs the turn-off although both switches threw.
		assertTrue(Saver.log().contains(": Turned OFF Data connection"));
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		BatOn on = Saver.run(BatOn.class, new Intent(Saver.app(), BatOn.class));
		Host.runUntil(() -> shadowOf(on).isStoppedBySelf());
		assertTrue(shadowOf(on).isStoppedBySelf());
		// BatOn likewise finishes and logs data as turned on.
		assertTrue(Saver.log().contains(": Turned ON Data connection"));
	}
}

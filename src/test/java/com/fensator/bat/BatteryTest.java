/*
 * Drives the Battery activity under Robolectric: it sends fake battery-changed broadcasts and
 * checks the readings, level pictures and health labels, toggles the saver button and checks the
 * services it starts and the brightness, log and preferences it sets, and walks the side menu's
 * switches and log dialog. Small helpers build the activity and the broadcast intents and read
 * back text, drawable resources and window brightness, while Saver supplies the service, alarm and
 * preference checks. Tests call Host.run after a broadcast so the activity has handled it before
 * the assertions run.
 */
package com.fensator.bat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fensator.fcl.DummyService;
import com.fensator.opt.Host;
import com.fensator.opt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

	/**
	 * Takes the activity through create, start, post-create and resume, then runs queued work for
	 * 100 ms so whatever it posts while starting has run before a test acts.
	 */
	static Battery open() {
		Battery a = Robolectric.buildActivity(Battery.class).create().start().postCreate(null).resume().get();
		Host.run(100);
		return a;
	}

	/**
	 * Scale is fixed at 100, so the level reads directly as a percent; temperature 312 is in
	 * tenths of a degree and voltage 4150 in millivolts, which show as 31.20 °C and 4.15 V;
	 * plugged 0 means running on battery.
	 */
	static Intent battery(int level, int health, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4150).putExtra(BatteryManager.EXTRA_HEALTH, health)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-poly").putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
	}

	static String text(Battery a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * getCreatedFromResId tells which drawable resource the background was created from, so tests
	 * compare R.drawable ids rather than pixels.
	 */
	static int picture(Battery a) {
		return shadowOf(a.findViewById(R.id.imageViewbat).getBackground()).getCreatedFromResId();
	}

	static int chargeIcon(Battery a) {
		return shadowOf(((ImageView) a.findViewById(R.id.imcharge)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Window-level brightness from 0 to 1, or BRIGHTNESS_OVERRIDE_NONE (-1) while the activity
	 * leaves brightness to the system.
	 */
	static float windowBrightness(Battery a) {
		return a.getWindow().getAttributes().screenBrightness;
	}

	@Test
	public void showsReadingsFromBatteryBroadcast() {
		Battery a = open();
		a.sendBroadcast(battery(45, BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_PLUGGED_AC));
		// Sending does not deliver at once; this run lets the activity's receiver take the intent
		// before the views are read.
		Host.run(100);
		assertEquals("45%", text(a, R.id.textViewlevel));
		// a good battery is labelled by its charge
		assertEquals("Weak", text(a, R.id.textViewhealth));
		assertEquals("Li-poly", text(a, R.id.textViewtech));
		assertEquals("31.20 \u00b0C", text(a, R.id.textViewtemp));
		assertEquals("4.15 V", text(a, R.id.textViewvolt));
		assertEquals("Avg. Talk Time: 2 h 15 m", text(a, R.id.textViewcall));
		assertEquals("Avg. Browsing Time: 35 h 28 m", text(a, R.id.textViewnet));
		assertEquals("Avg. Audio Playback: 4 h 12 m", text(a, R.id.textViewaudio));
		assertEquals("Avg. Video Playback: 1 h 52 m", text(a, R.id.textViewvideo));
		// AC power gives the charging icon; the band test sends plugged 0 and gets the
		// not-charging one.
		assertEquals(R.drawable.charg, chargeIcon(a));
		assertEquals(R.drawable.batimgfifty, picture(a));
	}

	@Test
	public void levelBandsAndHealthLabels() {
		Battery a = open();
		// Each pair is a level and the picture expected for it; 8 and 7 pin the edge between the
		// fifteen and empty pictures.
		int[][] cases = { { 95, R.drawable.batimgfull }, { 80, R.drawable.batimgeightyfive },
				{ 77, R.drawable.batimgseventy }, { 39, R.drawable.batimgthirtyfive },
				{ 8, R.drawable.batimgfifteen }, { 7, R.drawable.batimgempty } };
		// Matched to cases by index: the label each level gets while health is good.
		String[] labels = { "Strong", "Good", "Good", "Weak", "Weakest", "Weakest" };
		for (int i = 0; i < cases.length; i++) {
			a.sendBroadcast(battery(cases[i][0], BatteryManager.BATTERY_HEALTH_GOOD, 0));
			Host.run(20);
			// The level is the assertion message, so a failing band names its percent.
			assertEquals(cases[i][0] + "%", cases[i][1], picture(a));
			assertEquals(cases[i][0] + "%", labels[i], text(a, R.id.textViewhealth));
		}
		// Every case was sent with plugged 0, so the icon is the not-charging one.
		assertEquals(R.drawable.chargemp, chargeIcon(a));
		// a failing battery keeps its own label whatever the charge
		a.sendBroadcast(battery(95, BatteryManager.BATTERY_HEALTH_OVERHEAT, 0));
		Host.run(20);
		assertEquals("Over Heat", text(a, R.id.textViewhealth));
		a.sendBroadcast(battery(95, BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE, 0));
		Host.run(20);
		// At 95% an unspecified failure shows "Weak" instead of the "Strong" the charge alone
		// gives.
		assertEquals("Weak", text(a, R.id.textViewhealth));
	}

	@Test
	public void saverButtonOnAndOff() throws Exception {
		Battery a = open();
		Button b = (Button) a.findViewById(R.id.buttonbatboost);
		assertEquals("OFF", b.getText().toString());
		// Drains earlier stop records for ScreenService, so the check after the second click sees
		// only the stop that click causes.
		Saver.stopped(ScreenService.class);

		b.performClick();
		assertEquals("ON", b.getText().toString());
		// started consumes the queue up to its match, so checking DummyService first also requires
		// that it starts before ScreenService.
		Saver.started(DummyService.class);
		Saver.started(ScreenService.class);
		// The system values checked with it are the same fractions of the 0–255 scale: 0.35 × 255
		// = 89.25 gives 89, 0.6 × 255 = 153.
		assertEquals(0.35f, windowBrightness(a), 0.001);
		assertEquals(89, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertTrue(Saver.log().contains(": Saver Started"));
		// The saver's on state is kept under runbattery in the saver's own preference file.
		assertTrue(Saver.myPref().getBoolean("runbattery", false));
		assertEquals("Saver started!", ShadowToast.getTextOfLatestToast());

		b.performClick();
		assertEquals("OFF", b.getText().toString());
		assertTrue(Saver.stopped(ScreenService.class));
		assertEquals(0.6f, windowBrightness(a), 0.001);
		assertEquals(153, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertTrue(Saver.log().contains(": Saver Stopped"));
		assertFalse(Saver.myPref().getBoolean("runbattery", true));
		assertEquals("Saver stopped!", ShadowToast.getTextOfLatestToast());
	}

	static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(Saver.app());
	}

	@Test
	public void sideMenuSettingsAndLog() {
		Saver.myPref().edit().putString("LOG", "|| today: Screen OFF\n").commit();
		// setup runs the whole lifecycle; the LOG written above is what the log dialog must show
		// later.
		Battery a = Robolectric.buildActivity(Battery.class).setup().get();
		// Back goes to the activity's onKeyDown, which opens the static side menu instead of
		// leaving.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Battery.menu.isMenuShowing());
		Host.run(100);
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Three switch rows followed by one log row.
		assertEquals(4, list.getChildCount());

		// Bluetooth and brightness are switched by the saver until set; the screen log is on
		String[] keys = { "checkBoxbtonoff", "checkBoxsbonoff", "checkBoxscreenlogonoff" };
		String[] before = { "OFF", "OFF", "ON" };
		for (int i = 0; i < 3; i++) {
			Button b = (Button) list.getChildAt(i).findViewById(R.id.bt_button_menu_setting);
			assertEquals(before[i], b.getText().toString());
			b.performClick();
			assertEquals(before[i].equals("OFF") ? "ON" : "OFF", b.getText().toString());
			// The default passed is the opposite of the expected value, so the check fails if the
			// click stored nothing.
			assertEquals(before[i].equals("OFF"), settings().getBoolean(keys[i], !before[i].equals("OFF")));
		}
		// The log row has no switch; tapping the row itself opens the log dialog.
		assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.bt_button_menu_setting).getVisibility());

		list.performItemClick(list.getChildAt(3), 3, 3);
		assertEquals("|| today: Screen OFF\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Tapping the first row closes the menu.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(Battery.menu.isMenuShowing());
	}

	@Test
	public void saverKeepsWhatTheSettingsExclude() {
		// Bluetooth and brightness are set so the saver leaves them alone, and the screen log is
		// off.
		settings().edit().putBoolean("checkBoxsbonoff", true).putBoolean("checkBoxbtonoff", true)
				.putBoolean("checkBoxscreenlogonoff", false).commit();
		Battery a = open();
		a.findViewById(R.id.buttonbatboost).performClick();
		// The window keeps BRIGHTNESS_OVERRIDE_NONE, so turning the saver on did not touch
		// brightness.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, windowBrightness(a), 0.001);

		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		// Restricted input mode makes the keyguard report the device as locked, the state in which
		// BatOff switches radios off.
		shadowOf((KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		Saver.run(BatOff.class, new Intent(a, BatOff.class));
		assertTrue(bt.isEnabled());
		Saver.run(UpdateService.class, new Intent(a, UpdateService.class).putExtra("screen_state", true));
		assertFalse(Saver.log().contains("Screen OFF"));
		// With the screen log off, the screen-off update still schedules two alarms.
		assertEquals(2, Saver.alarms().getScheduledAlarms().size());
	}
}

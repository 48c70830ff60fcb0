/*
 * Robolectric tests of the network restart screen and its home-screen widget. Each test sets
 * telephony values on the shadow TelephonyManager, builds the activity and runs the main looper
 * through Host, then reads the info list back as "title=summary" strings. The restart tests tap
 * reset and wait until the screen has scheduled its 60 s timeout. They then feed signal strengths
 * through the shadow and check the dialogs shown and the airplane-mode broadcasts sent.
 * ShadowDialog keeps dialogs in the order they were shown, and message() indexes that list.
 */
package com.fensator.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fensator.opt.Host;
import com.fensator.opt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkRestartTest {

	/**
	 * Shared with the shadow below. Values must be set on the shadow before open() so the screen
	 * reads them when it fills its list.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

	private NetworkRestart open() {
		// Driven through resume and then run for a bounded 500 ms. Robolectric's idle() could
		// never return while the screen reposts work.
		NetworkRestart a = Robolectric.buildActivity(NetworkRestart.class).create().start().postCreate(null).resume().get();
		Host.run(500);
		return a;
	}

	/**
	 * The row order of the adapter is kept, so the tests also check the order in which the screen
	 * adds rows.
	 */
	private static List<String> rows(NetworkRestart a) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.networkinfo_list)).getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			NetworkRestart.NetworkList row = (NetworkRestart.NetworkList) adapter.getItem(i);
			// String concatenation turns a null summary into "null", which is why an unset phone
			// number is expected as "Phone number=null".
			out.add(row.title + "=" + row.summary);
		}
		return out;
	}

	/** A GSM signal of the given asu (rssi = 2 asu - 113 dBm); cdma: one of the given dBm. */
	private static SignalStrength gsm(int asu) {
		// Only the GSM part carries a value and every other technology is default-built. For
		// example gsm(20) passes -73 dBm, which the screen reports as 20 asu, and gsm(4) passes
		// -105 dBm.
		return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(2 * asu - 113, 0, 0),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
	}

	private static SignalStrength cdma(int dbm) {
		// Only the first CDMA argument varies between calls. The screen's success message quotes
		// that value, as in " -90 dB.".
		return new SignalStrength(new CellSignalStrengthCdma(dbm, -160, -120, -160, 0), new CellSignalStrengthGsm(),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
	}

	private String message(int dialog) {
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		// The cast means the indexed dialog must be an AlertDialog. An index past the number shown
		// throws instead of returning null.
		return shadowOf((AlertDialog) shown.get(dialog)).getMessage().toString();
	}

	/** The airplane broadcasts' "state" extras, read as receivers read them, in order. */
	private List<Boolean> airplaneStates() {
		List<Boolean> out = new ArrayList<Boolean>();
		// Every broadcast the application has sent so far is scanned, so repeated restarts in one
		// test add to the same list. A missing extra reads as false.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(i.getAction()))
				out.add(i.getBooleanExtra("state", false));
		return out;
	}

	/** Whether the restart, on its own thread, has armed the 60 s timeout. */
	private static boolean armed() {
		// The timeout is 60 s, so any task due more than 50 s ahead is taken as armed. Shorter
		// delays such as the 2 s data pause do not count.
		return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 50000;
	}

	/** Taps reset and runs the looper until the restart has armed its timeout. */
	private static void reset(NetworkRestart a) {
		a.findViewById(R.id.id_button_network).performClick();
		// This stops after 10 s of real time even if the timeout never arms. The later assertions
		// then fail rather than the test hanging.
		Host.runUntil(NetworkRestartTest::armed);
	}

	@Test
	public void listsPhoneOperatorNetworkAndSimDetails() {
		tm.setLine1Number("+15550100");
		tm.setNetworkOperatorName("Fensa Net");
		tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		tm.setNetworkCountryIso("us");
		tm.setDeviceId("356938035643809");
		tm.setSimState(TelephonyManager.SIM_STATE_READY);
		tm.setSimOperatorName("Fensa SIM");
		tm.setSimCountryIso("us");
		tm.setSimSerialNumber("8901260");
		// The expected list fixes both which rows appear and their order. SIM_STATE_READY is
		// expected to read as "Ready".
		assertEquals(List.of("Phone number=+15550100", "Network operator=Fensa Net", "Phone type=GSM",
				"Network country=us", "Device ID=356938035643809", "SIM state=Ready", "SIM operator=Fensa SIM",
				"SIM country=us", "SIM serial number=8901260"), rows(open()));
	}

	// no operator, CDMA phone, no device id, an absent SIM (no SIM operator row)
	@Test
	public void detailsSkipMissingValuesAndFollowSimState() {
		tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		tm.setNetworkOperatorName("");
		tm.setNetworkCountryIso("de");
		tm.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		tm.setSimOperatorName("Fensa SIM");
		tm.setSimCountryIso("");
		// The empty operator name and the unset device ID drop their rows. The empty SIM country
		// is still listed, with an empty summary.
		assertEquals(List.of("Phone number=null", "Phone type=CDMA", "Network country=de", "SIM state=Absent",
				"SIM country=", "SIM serial number=null"), rows(open()));
	}

	@Test
	public void restartCyclesAirplaneModeThenGoodSignalShowsSuccess() {
		// Starting with airplane mode off is what makes the cycle broadcast true and then false.
		ShadowSettings.setAirplaneMode(false);
		NetworkRestart a = open();
		reset(a);
		assertEquals(List.of(true, false), airplaneStates());
		// A default of -1 would mean the setting was never written. Zero shows it was switched
		// back off.
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1));
		tm.setSignalStrength(gsm(20));
		// This is checked without running the looper, so the signal callback shows the dialog on
		// the shadow's call.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(a.getString(R.string.net_suc) + " 20 asu.", message(0));
		// the success cancels the 60 s failure dialog
		Host.run(61000);
		// The count staying at one after 61 s shows the timeout posted no second dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	// signals outside a restart, weak or unknown ones count for nothing; 60 s without a
	// good one brings the failure dialog; a CDMA signal passes on its dBm
	@Test
	public void onlyGoodSignalDuringRestartCountsElseFailureAfter60s() {
		ShadowSettings.setAirplaneMode(false);
		NetworkRestart a = open();
		// This signal arrives before any restart, and no dialog may follow from it.
		tm.setSignalStrength(gsm(20));
		reset(a);
		tm.setSignalStrength(gsm(4));
		// A weak signal and an asu of 99 both arrive during the restart and must not end it.
		tm.setSignalStrength(gsm(99));
		// About 58 s after arming the timeout has not fired. The next 2 s cross 60 s.
		Host.run(58000);
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		Host.run(2000);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(a.getString(R.string.net_unsuc), message(0));
		// A second restart after the failure arms a fresh timeout.
		reset(a);
		tm.setSignalStrength(cdma(-90));
		// The failure dialog is still index 0, so this success is index 1.
		assertEquals(a.getString(R.string.net_suc) + " -90 dB.", message(1));
	}

	// with data on, the restart's pauses (airplane gap, data off for 2 s) leave the screen running
	@Test
	public void restartLeavesTheScreenRunning() {
		ShadowSettings.setAirplaneMode(false);
		NetworkRestart a = open();
		long start = System.currentTimeMillis();
		a.findViewById(R.id.id_button_network).performClick();
		Host.run(100);
		// Host.run(100) sleeps about 11 ms in all (11 steps of 1 ms). A total near a second would
		// mean the click or the looper blocked through the restart's pauses.
		assertTrue(System.currentTimeMillis() - start < 1000);
		// Lets the restart reach its timeout before the test ends.
		Host.runUntil(NetworkRestartTest::armed);
	}

	// after the user left the screen and came back: onStop dropped the signal listener
	@Test
	public void successStillComesAfterLeavingAndReturning() {
		ShadowSettings.setAirplaneMode(false);
		// The controller is kept so the test can drive the activity through stop and back to
		// resume.
		ActivityController<NetworkRestart> c = Robolectric.buildActivity(NetworkRestart.class).create().start().postCreate(null).resume();
		Host.run(500);
		c.pause().stop().restart().start().resume();
		reset(c.get());
		// A success dialog here shows that a signal listener is registered again by the time the
		// restart is armed.
		tm.setSignalStrength(gsm(20));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(c.get().getString(R.string.net_suc) + " 20 asu.", message(0));
	}

	@Test
	public void widgetButtonRestartsThroughWidgetService() {
		ShadowSettings.setAirplaneMode(false);
		// This creates a widget instance for the NetworkWidgets provider, inflated from the shared
		// widget layout.
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NetworkWidgets.class, R.layout.allwidget_layout);
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_button_net).performClick();
		Host.run(100);
		Intent started = shadowOf(app).getNextStartedService();
		// A press only starts WidgetService; the restart itself runs inside that service.
		assertEquals(WidgetService.class.getName(), started.getComponent().getClassName());
		// the receiver bound the button again: a second press still gets through; other actions do not
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_button_net).performClick();
		// This is a direct broadcast with another action to the same receiver.
		new AllWidgetIntentReceiver().onReceive(app, new Intent("com.fensator.clean.opt.action.WIDGET"));
		Host.run(100);
		// Exactly one more start is queued, from the second press. The null that follows shows the
		// other action started nothing.
		assertEquals(started.getComponent(), shadowOf(app).getNextStartedService().getComponent());
		assertNull(shadowOf(app).getNextStartedService());
		// The service is built from the very intent the widget sent, then started with flags 0 and
		// start ID 1.
		ServiceController<WidgetService> s = Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1);
		// This advances up to 40 s of clock, one second at a time, until the service stops itself.
		for (int i = 0; i < 40 && !shadowOf(s.get()).isStoppedBySelf(); i++)
			Host.run(1000);
		assertTrue(shadowOf(s.get()).isStoppedBySelf());
		assertEquals(List.of(true, false), airplaneStates());
		// The widget path leaves the same airplane broadcasts and final setting as the screen
		// does.
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1));
	}
}

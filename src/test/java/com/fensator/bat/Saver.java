package com.fensator.bat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fensator.opt.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/** Test helpers for the battery saver: the services it starts, its alarms, its preferences. */
final class Saver {

	private Saver() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences myPref() {
		return app().getSharedPreferences(Battery.prefName, Context.MODE_PRIVATE);
	}

	static String log() {
		return myPref().getString("LOG", "");
	}

	/** The next start of that service, passing over starts of others; null when there is none. */
	static Intent next(Class<?> service) {
		ShadowApplication sa = shadowOf(app());
		for (Intent i = sa.getNextStartedService(); i != null; i = sa.getNextStartedService()) {
			if (i.getComponent().getClassName().equals(service.getName()))
				return i;
		}
		return null;
	}

	static Intent started(Class<?> service) {
		Intent i = next(service);
		assertNotNull(service.getSimpleName() + " started", i);
		return i;
	}

	/** Whether the service was stopped, passing over stops of others. */
	static boolean stopped(Class<?> service) {
		ShadowApplication sa = shadowOf(app());
		for (Intent i = sa.getNextStoppedService(); i != null; i = sa.getNextStoppedService()) {
			if (i.getComponent().getClassName().equals(service.getName()))
				return true;
		}
		return false;
	}

	/**
	 * Runs one start of the service with that intent and lets its background work finish: until
	 * the service stops itself, or for at most 10 s of real time when it stays.
	 */
	static <T extends Service> T run(Class<T> service, Intent intent) {
		T s = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
		Host.run(300);
		Host.runUntil(() -> shadowOf(s).isStoppedBySelf());
		return s;
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled alarm that broadcasts to that receiver, or null. */
	static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
				return a;
		}
		return null;
	}

	/** Rings the alarm for that receiver as the system would, and lets the broadcast arrive. */
	static void ring(Class<?> receiver) {
		ShadowAlarmManager.ScheduledAlarm a = alarm(receiver);
		assertNotNull(receiver.getSimpleName() + " alarm", a);
		alarms().fireAlarm(a);
		Host.run(100);
	}
}

/*
 * Checks that the package-added receiver declared in the manifest starts ServiceBackup only while
 * the auto-backup preference is on. It also checks that the service copies a new app's APK into
 * CleanDroid/App_Backup/<package>/ and posts a notification. The second test covers three cases:
 * the preference off, a package with no installed app, and a label that climbs two folders. It
 * expects no file at the climbed-to path and no notification.
 */
package com.fensator.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.fensator.opt.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceBackupTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void removeApks() {
		// com.example.bkmissing never gets a file, so only these two need removing.
		BackupHost.removeApk("com.example.bknew");
		BackupHost.removeApk("com.example.bkodd");
	}

	private void autoBackup(boolean on) {
		// This is the same preference key that the backup side menu's switch writes.
		app.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE).edit()
				.putBoolean(BackupMain.AUTO_BACKUP, on).commit();
	}

	/**
	 * Hands the system's broadcast for a new package to the receiver the manifest registers (the
	 * host registers manifest filters by action only, so a broadcast with package data would not
	 * reach it); returns the service start it leads to.
	 */
	private Intent added(String packageName) {
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(added);
		// Exactly one manifest receiver must match the package-added action.
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(app, added);
		// Null when the receiver started no service, which the off case asserts.
		return shadowOf(app).getNextStartedService();
	}

	/** Runs ServiceBackup with the intent until it has stopped itself. */
	private void backup(Intent start) {
		// Starts with flags 0 and start id 1, then advances the looper until the service has
		// called stopSelf.
		ServiceBackup s = Robolectric.buildService(ServiceBackup.class, start).create().startCommand(0, 1).get();
		Host.runUntil(() -> shadowOf(s).isStoppedBySelf());
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void newPackageIsBackedUpWithNotification() throws Exception {
		BackupHost.installWithApk("com.example.bknew", "Newcomer", 100);
		autoBackup(true);
		Intent start = added("com.example.bknew");
		assertEquals(ServiceBackup.class.getName(), start.getComponent().getClassName());
		backup(start);
		File out = new File(Environment.getExternalStorageDirectory(),
				"CleanDroid/App_Backup/com.example.bknew/Newcomer_1.0.apk");
		assertEquals("apk of com.example.bknew", new String(Files.readAllBytes(out.toPath())));
		assertNotNull(notifications().getNotification(ServiceBackup.NOTIFICATION_ID_BACKUP));
	}

	@Test
	public void skipsWhenOffUnknownOrNamedOutsideItsFolder() throws Exception {
		BackupHost.installWithApk("com.example.bkodd", "../../Odd", 100);
		autoBackup(false);
		// With auto-backup off, the receiver starts nothing.
		assertNull(added("com.example.bkodd"));

		autoBackup(true);
		backup(added("com.example.bkmissing"));
		backup(added("com.example.bkodd"));
		// The label ../../Odd, joined under CleanDroid/App_Backup/com.example.bkodd, would resolve
		// to CleanDroid/Odd_1.0.apk.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "CleanDroid/Odd_1.0.apk").exists());
		// Neither the missing package nor the climbing label leads to any notification.
		assertEquals(0, notifications().size());
	}
}

/*
 * Exercises BackupMain under Robolectric with two launchable apps, Alpha at 100 bytes and Zulu at
 * 3 MB, each given an APK file under /data/app that the backup copies. The tests cover name and
 * size sorting from the options menu, leaving out an app whose size query fails, and backing up
 * checked rows and a swiped row into BackupPlus/Backup. They also cover the side menu's link to
 * AppBackupActivity, its auto-backup switch and the back key's menu-then-exit sequence. Every test
 * starts the screen through start(), which advances the looper 3000 ms before any assertion. After
 * a sort or a backup, the tests advance it again before reading the list.
 */
package com.fensator.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fensator.opt.Host;
import com.fensator.opt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupMainTest {

	@After
	public void removeApks() {
		// The APK files are ordinary files on disk, so without this they would remain for later
		// tests that install the same packages.
		BackupHost.removeApk("com.example.bkalpha");
		BackupHost.removeApk("com.example.bkzulu");
	}

	private BackupMain start() throws Exception {
		BackupHost.installWithApk("com.example.bkalpha", "Alpha", 100);
		BackupHost.installWithApk("com.example.bkzulu", "Zulu", 3 * 1024 * 1024);
		// shown before resume, so the window builds the options menu without idling the looper
		// that the resumed screen keeps busy
		ActivityController<BackupMain> c = Robolectric.buildActivity(BackupMain.class)
				.create().start().postCreate(null).visible().resume();
		// Three seconds of looper time let the app scan and its size queries finish before the
		// list is read.
		Host.run(3000);
		return c.get();
	}

	private static ListAdapter list(BackupMain a) {
		return ((ListView) a.findViewById(R.id.game_list)).getAdapter();
	}

	/** The list's position of the app with that name (the list may hold other launchable apps). */
	private static int at(BackupMain a, String name) {
		// Returns -1 when the name is absent, so a check like at(a, "Alpha") < at(a, "Zulu") also
		// fails when Zulu is missing, since no index is below -1.
		for (int i = 0; i < list(a).getCount(); i++) {
			if (((InstalledAppInfo) list(a).getItem(i)).appName.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void listsUserAppsWithSizesAndSortsByNameOrSize() throws Exception {
		BackupMain a = start();
		assertTrue(at(a, "Alpha") >= 0 && at(a, "Alpha") < at(a, "Zulu"));
		// The header count must equal the adapter's full count, including any other launchable
		// apps the host reports.
		assertEquals(Integer.toString(list(a).getCount()),
				((TextView) a.findViewById(R.id.id_game_header_text_num_children)).getText().toString());
		View row = list(a).getView(at(a, "Zulu"), null, (ListView) a.findViewById(R.id.game_list));
		// 3 * 1024 * 1024 bytes shows as 3.0MB, with no space before the unit.
		assertEquals("3.0MB", ((TextView) row.findViewById(R.id.id_task_size)).getText().toString());

		// Size order puts the 3 MB Zulu before the 100-byte Alpha; the alpha choice then restores
		// name order.
		shadowOf(a).clickMenuItem(BackupMain.SORT_ORDER_SIZE);
		Host.run(3000);
		assertTrue(at(a, "Zulu") >= 0 && at(a, "Zulu") < at(a, "Alpha"));
		shadowOf(a).clickMenuItem(BackupMain.SORT_ORDER_ALPHA);
		Host.run(3000);
		assertTrue(at(a, "Alpha") >= 0 && at(a, "Alpha") < at(a, "Zulu"));
	}

	/** An app whose size query fails is left out, and the scan still ends on the others. */
	@Test
	@Config(shadows = Host.SizeQueries.class)
	public void endsScanWhenASizeQueryFails() throws Exception {
		Host.installApp("com.example.bkbroken", "Broken", 10, 0, 0);
		Host.SizeQueries.failing.add("com.example.bkbroken");
		BackupMain a = start();
		assertTrue(at(a, "Alpha") >= 0 && at(a, "Alpha") < at(a, "Zulu"));
		// Broken is absent from the list, while the other two still appear in name order.
		assertEquals(-1, at(a, "Broken"));
	}

	@Test
	public void backsUpCheckedAndSwipedAppsAndToastsWhenNoneChecked() throws Exception {
		BackupMain a = start();
		Button backup = (Button) a.findViewById(R.id.id_button_uninstaller);
		backup.performClick();
		// The button with the uninstaller id acts as the backup button here; with no row checked
		// it only toasts.
		assertEquals(a.getString(R.string.bk_uninstall_toast_not_suc), ShadowToast.getTextOfLatestToast());

		ListView lv = (ListView) a.findViewById(R.id.game_list);
		list(a).getView(at(a, "Alpha"), null, lv).findViewById(R.id.id_task_checkbox_lin).performClick();
		backup.performClick();
		File dir = new File(Environment.getExternalStorageDirectory(), "BackupPlus/Backup");
		// The copy is named from the label and version 1.0 and holds the source APK's bytes; the
		// unchecked Zulu gets no file.
		assertEquals("apk of com.example.bkalpha", new String(Files.readAllBytes(new File(dir, "Alpha_1.0.apk").toPath())));
		assertFalse(new File(dir, "Zulu_1.0.apk").exists());
		assertEquals(a.getString(R.string.toast_suc_backup), ShadowToast.getTextOfLatestToast());
		Host.run(3000);

		// the swipe ends in the dismiss callback with the swiped row's position
		a.onDismiss(lv, new int[] {at(a, "Zulu")});
		// The dismissed row's app is backed up with no checkbox clicked, and after the rescan Zulu
		// is still listed.
		assertTrue(new File(dir, "Zulu_1.0.apk").exists());
		Host.run(3000);
		assertTrue(at(a, "Zulu") >= 0);
	}

	@Test
	public void sideMenuOpensApkManagerAndTogglesAutoBackup() throws Exception {
		BackupMain a = start();
		// The side menu is the backup package's own SampleListFragment, held in menu_frame.
		SampleListFragment f = (SampleListFragment) a.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		ListView lv = f.getListView();
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(a.getString(R.string.menu_apbackup), ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		lv.performItemClick(row, 0, 0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppBackupActivity.class.getName(), started.getComponent().getClassName());

		// Row 1 carries the auto-backup switch, which starts in the off state.
		Button toggle = (Button) lv.getAdapter().getView(1, null, lv).findViewById(R.id.button_menu_autobackup);
		assertEquals(View.VISIBLE, toggle.getVisibility());
		assertEquals(a.getString(R.string.cd_off), toggle.getText().toString());
		toggle.performClick();
		assertEquals(a.getString(R.string.cd_on), toggle.getText().toString());
		assertTrue(a.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE).getBoolean(BackupMain.AUTO_BACKUP, false));
		toggle.performClick();
		// Reading with a default of true shows that the second click stored false rather than
		// leaving the key unset.
		assertFalse(a.getSharedPreferences("gamebooster_pref", Context.MODE_PRIVATE).getBoolean(BackupMain.AUTO_BACKUP, true));
	}

	@Test
	public void backOpensMenuThenExitsOnlyWithinThreeSeconds() throws Exception {
		BackupMain a = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first press opens the static side menu instead of finishing.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(BackupMain.menu.isMenuShowing());
		assertFalse(a.isFinishing());
		Host.run(3100);
		// A press 3.1 s later closes the menu without finishing.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(BackupMain.menu.isMenuShowing());
		assertFalse(a.isFinishing());
		// A press with no time advanced then finishes the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing());
	}
}

/*
 * Drives AppBackupActivity under Robolectric against APK archives written into external storage.
 * Each archive is registered with the shadow package manager, so an archive lookup on its path
 * returns a package name, a label and version "1.0". The first test checks three things: the two
 * sections (archives whose package is not installed, in name order, then installed ones), the row
 * dialog's install and delete buttons, and the bulk delete of checked rows. The second test checks
 * that an archive at the storage root is listed and that a second opening of the screen still
 * splits its rows into two sections. Each check that follows a scan first advances the looper with
 * Host.runUntil until the adapter holds the expected count.
 */
package com.fensator.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.Button;
import android.widget.TextView;

import com.fensator.opt.Host;
import com.fensator.opt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class AppBackupActivityTest {

	/** An APK file on external storage whose archive names the given package. */
	private static File apk(String fileName, String packageName, String label) throws Exception {
		// Normalizing turns a name such as "../../Root_1.0.apk" into a path out of
		// BackupPlus/Backup at the storage root itself, which the second test relies on.
		File f = new File(Environment.getExternalStorageDirectory(), "BackupPlus/Backup/" + fileName)
				.toPath().normalize().toFile();
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The zero bytes only give the file a size; the package details come from the archive
			// info registered below.
			out.write(new byte[2048]);
		}
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		// The archive info is keyed by the path string, so the normalized path is the one
		// registered and returned.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(f.getPath(), info);
		return f;
	}

	private static View row(StickyListHeadersListView list, int position) {
		// Builds a fresh row through the adapter instead of reading on-screen children, so any
		// position can be reached whether or not the list has laid it out.
		return list.getAdapter().getView(position, null, list.getWrappedList());
	}

	private static Dialog openDialog(StickyListHeadersListView list, int position) {
		row(list, position).findViewById(R.id.id_app_controller_item_text_lin).performClick();
		// After the click the looper gets 100 ms, and the latest dialog is then taken as the one
		// just opened.
		Host.run(100);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsApksInTwoSectionsWithDialogAndDeletesCheckedOnes() throws Exception {
		Host.installApp("com.example.bkkept", "Kept", 100, 0, 0);
		File kept = apk("Kept_1.0.apk", "com.example.bkkept", "Kept");
		File gone = apk("Gone_1.0.apk", "com.example.bkgone", "Gone");
		File old = apk("Old_1.0.apk", "com.example.bkold", "Old");
		AppBackupActivity a = Robolectric.buildActivity(AppBackupActivity.class)
				.create().start().postCreate(null).resume().get();
		final StickyListHeadersListView list = (StickyListHeadersListView) a.findViewById(R.id.in_list);
		// The adapter may still be null while the scan runs, so the condition checks it before
		// counting.
		Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(3, list.getAdapter().getCount());
		// not installed first, in name order, then installed
		assertEquals(gone.getPath(), ((InstalledAppInfo) list.getAdapter().getItem(0)).packageName);
		// Each item's packageName field carries the archive's file path, which is why paths are
		// compared here.
		assertEquals(old.getPath(), ((InstalledAppInfo) list.getAdapter().getItem(1)).packageName);
		assertEquals(kept.getPath(), ((InstalledAppInfo) list.getAdapter().getItem(2)).packageName);
		View header = list.getAdapter().getHeaderView(0, null, list);
		// A header shows its section title and row count: positions 0 and 1 share the
		// not-installed header, and position 2 starts the installed one.
		assertEquals("[Not installed, 2]", Host.texts(header).toString());
		header = list.getAdapter().getHeaderView(2, null, list);
		assertEquals("[Installed, 1]", Host.texts(header).toString());

		// install through the system installer; an installed APK offers to replace
		Dialog d = openDialog(list, 0);
		Button install = (Button) d.findViewById(R.id.id_custom_dialog_buttonright);
		assertEquals(a.getString(R.string.cd_install), install.getText().toString());
		install.performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		// The install intent hands the archive file itself to the system installer, and the click
		// also dismisses the dialog.
		assertEquals(Uri.fromFile(gone), view.getData());
		assertFalse(d.isShowing());
		d = openDialog(list, 2);
		// Row 2 is Kept, whose package is installed, so the same right button reads replace
		// instead of install.
		assertEquals(a.getString(R.string.cd_replace),
				((Button) d.findViewById(R.id.id_custom_dialog_buttonright)).getText().toString());

		// the dialog's delete removes the file and rescans
		((Button) d.findViewById(R.id.id_custom_dialog_buttonleft)).performClick();
		// The left button deletes the file at once; the list shrinks only after the rescan awaited
		// below.
		assertFalse(kept.exists());
		Host.runUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, list.getAdapter().getCount());

		// delete removes just the checked files
		Button delete = (Button) a.findViewById(R.id.id_button_cleaner);
		delete.performClick();
		// With nothing checked, the delete button only shows a toast.
		assertEquals(a.getString(R.string.bk_install_toast_not_suc), ShadowToast.getTextOfLatestToast());
		// After Kept's removal the rows are Gone then Old, so checking row 1 marks Old alone.
		row(list, 1).findViewById(R.id.id_app_controller_item_checkbox).performClick();
		delete.performClick();
		assertEquals(a.getString(R.string.bk_install_toast_suc_clean), ShadowToast.getTextOfLatestToast());
		assertTrue(gone.exists());
		assertFalse(old.exists());
		Host.runUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(1, list.getAdapter().getCount());
	}

	/** An archive at the storage root is listed, and a screen opened again keeps two sections. */
	@Test
	public void listsRootArchiveAndKeepsSectionsWhenOpenedAgain() throws Exception {
		Host.installApp("com.example.bkroot", "Root", 100, 0, 0);
		// This archive sits at the storage root, outside BackupPlus/Backup, and its package is
		// installed, so it sorts after the uninstalled Spare.
		File root = apk("../../Root_1.0.apk", "com.example.bkroot", "Root");
		apk("Spare_1.0.apk", "com.example.bkspare", "Spare");
		StickyListHeadersListView list = null;
		for (int i = 0; i < 2; i++) {
			ActivityController<AppBackupActivity> c = Robolectric.buildActivity(AppBackupActivity.class)
					.create().start().postCreate(null).resume();
			final StickyListHeadersListView l = (StickyListHeadersListView) c.get().findViewById(R.id.in_list);
			Host.runUntil(() -> l.getAdapter() != null && l.getAdapter().getCount() == 2);
			list = l;
			// The first instance is destroyed before the second is built, so the assertions below
			// read the second screen's list.
			c.pause().stop().destroy();
		}
		assertEquals(root.getPath(), ((InstalledAppInfo) list.getAdapter().getItem(1)).packageName);
		SectionIndexer sections = (SectionIndexer) list.getAdapter();
		// Spare alone forms section 0 and Root forms section 1, so both sections are still there
		// on the reopened screen.
		assertEquals(0, sections.getSectionForPosition(0));
		assertEquals(1, sections.getSectionForPosition(1));
	}
}

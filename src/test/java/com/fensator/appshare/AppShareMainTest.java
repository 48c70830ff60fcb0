package com.fensator.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.fensator.opt.Host;
import com.fensator.opt.R;
import com.fensator.uninstaller.UninstallerMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppShareMainTest {

	private final List<File> apks = new ArrayList<File>();

	@Before
	public void setUp() {
		AppShareMain.needRefresh = false;
	}

	/** Two apps whose name order and size order differ. */
	private static void installTwo() {
		Host.installApp("com.example.appshare.zeta", "Zeta", 3 * 1024 * 1024, 0, 0);
		Host.installApp("com.example.appshare.alpha", "Alpha", 1536, 0, 0);
	}

	@After
	public void tearDown() {
		for (File f : apks) {
			f.delete();
		}
	}

	/** Puts the host's installed APK of a package at /data/app/<package>-<n>.apk. */
	private void hostApk(String packageName, int n) throws IOException {
		File f = new File("/data/app/" + packageName + "-" + n + ".apk");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(("apk of " + packageName).getBytes());
		}
		apks.add(f);
	}

	/** Opens the screen (its window shown before the first scan posts its polling) and scans. */
	private AppShareMain start() {
		AppShareMain a = Robolectric.buildActivity(AppShareMain.class).create().start()
				.postCreate(null).visible().resume().get();
		Host.run(3000);
		return a;
	}

	private static List<String> rows(AppShareMain a) {
		ListView list = (ListView) a.findViewById(R.id.game_list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.id_task_title)).getText()
					+ " " + ((TextView) list.getChildAt(i).findViewById(R.id.id_task_size)).getText());
		}
		return out;
	}

	private static void check(AppShareMain a, int row) {
		ListView list = (ListView) a.findViewById(R.id.game_list);
		list.getChildAt(row).findViewById(R.id.id_task_checkbox_lin).performClick();
	}

	private static List<Uri> sharedStreams() {
		Application app = RuntimeEnvironment.getApplication();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	}

	private static String content(Uri u) throws IOException {
		File f = new File(u.getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "AppSharePlus/Temp"),
				f.getParentFile());
		return new String(Files.readAllBytes(f.toPath()));
	}

	/**
	 * The user apps with their sizes, by name (whatever the uninstaller's order), then by size
	 * from the sort menu.
	 */
	@Test
	public void listsUserAppsWithSizesAndSorts() {
		installTwo();
		// the uninstaller's own choice, as it saves it ("by idle", its 2), leaves this order alone
		RuntimeEnvironment.getApplication().getSharedPreferences("gamebooster_pref", 0).edit()
				.putInt(UninstallerMain.SORT_UNINSTALLER, UninstallerMain.SORT_ORDER_IDLE).commit();
		AppShareMain a = start();
		assertEquals("[Alpha 1.5 KB, Zeta 3.0 MB]", rows(a).toString());
		assertEquals("2", ((TextView) a.findViewById(R.id.id_game_header_text_num_children))
				.getText().toString());

		Menu menu = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertTrue(a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(AppShareMain.SORT_ORDER_SIZE)));
		Host.run(3000);
		assertEquals("[Zeta 3.0 MB, Alpha 1.5 KB]", rows(a).toString());

		assertTrue(a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(AppShareMain.SORT_ORDER_ALPHA)));
		Host.run(3000);
		assertEquals("[Alpha 1.5 KB, Zeta 3.0 MB]", rows(a).toString());
	}

	/**
	 * System apps, apps with no launcher and this app are left out; with none left the
	 * scan still ends, on the empty text.
	 */
	@Test
	public void leavesOutSystemUnlaunchableAndOwnAppsAndEndsEmpty() throws Exception {
		ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		Host.installApp("com.example.appshare.system", "System", 10, 0, 0);
		spm.getInternalMutablePackageInfo("com.example.appshare.system").applicationInfo.flags |=
				ApplicationInfo.FLAG_SYSTEM;
		Host.installApp("com.example.appshare.hidden", "Hidden", 10, 0, 0);
		spm.clearIntentFilterForActivity(
				new ComponentName("com.example.appshare.hidden", "com.example.appshare.hidden.Main"));
		// this app made launchable, as the hub's launcher makes it
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addIntentFilterForActivity(new ComponentName(RuntimeEnvironment.getApplication(),
				AppShareMain.class), launcher);
		AppShareMain a = start();
		assertEquals(0, ((ListView) a.findViewById(R.id.game_list)).getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.id_game_scanning_lin_layout).getVisibility());
		assertEquals(a.getString(R.string.ad_game_empty_null),
				((TextView) a.findViewById(R.id.game_empty)).getText().toString());
	}

	/** An app whose size query fails is left out, and the scan still ends on the others. */
	@Test
	@Config(shadows = Host.SizeQueries.class)
	public void endsScanWhenASizeQueryFails() {
		installTwo();
		Host.installApp("com.example.appshare.broken", "Broken", 10, 0, 0);
		Host.SizeQueries.failing.add("com.example.appshare.broken");
		AppShareMain a = start();
		assertEquals("[Alpha 1.5 KB, Zeta 3.0 MB]", rows(a).toString());
		assertEquals(View.GONE, a.findViewById(R.id.id_game_scanning_lin_layout).getVisibility());
	}

	/** The checked apps' APKs (from -1.apk or a later -N.apk) are copied and sent together. */
	@Test
	public void sharesCheckedApps() throws IOException {
		installTwo();
		hostApk("com.example.appshare.alpha", 1);
		hostApk("com.example.appshare.zeta", 2);
		AppShareMain a = start();
		check(a, 0);
		check(a, 1);
		a.findViewById(R.id.id_button_sharer).performClick();
		List<Uri> uris = sharedStreams();
		assertEquals(2, uris.size());
		assertEquals("apk of com.example.appshare.alpha", content(uris.get(0)));
		assertEquals("apk of com.example.appshare.zeta", content(uris.get(1)));
		assertTrue(uris.get(0).getPath().endsWith("/Alpha_1.0.apk"));
		// an app's own share address is its installed APK
		InstalledAppInfo alpha = (InstalledAppInfo) ((ListView) a.findViewById(R.id.game_list))
				.getAdapter().getItem(0);
		assertEquals("/data/app/com.example.appshare.alpha-1.apk", alpha.getShareUri().getPath());
	}

	/** Swiping a row shares that app alone. */
	@Test
	public void sharesSwipedApp() throws IOException {
		installTwo();
		hostApk("com.example.appshare.zeta", 1);
		AppShareMain a = start();
		Host.touch((ListView) a.findViewById(R.id.game_list), 1, 200);
		List<Uri> uris = sharedStreams();
		assertEquals(1, uris.size());
		assertEquals("apk of com.example.appshare.zeta", content(uris.get(0)));
	}

	/** Nothing checked, or no APK to copy: a toast and no chooser. */
	@Test
	public void toastsWhenNothingCheckedOrNoCopy() {
		installTwo();
		AppShareMain a = start();
		View share = a.findViewById(R.id.id_button_sharer);
		share.performClick();
		assertEquals(a.getString(R.string.app_uninstall_toast_not_suc), ShadowToast.getTextOfLatestToast());
		check(a, 0);
		share.performClick();
		assertEquals(a.getString(R.string.app_share_toast_not_suc), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}

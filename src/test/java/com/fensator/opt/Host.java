package com.fensator.opt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The device state that runs set up, and a bounded way to run the main looper: some screens repost
 * a runnable with no delay while they are resumed, so Robolectric's idle() would never return.
 */
public final class Host {

	private Host() {
	}

	/**
	 * Runs the main looper over the given span of clock time in 10 ms steps, at most 200 due tasks
	 * a step, pausing a little each step so background threads (AsyncTask) get on too.
	 */
	public static void run(long millis) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long t = 0; t <= millis; t += 10) {
			for (int i = 0; i < 200 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		}
	}

	/**
	 * Runs the main looper until done holds, at most 10 s of real time: some background tasks
	 * sleep in real time, or run on threads of their own.
	 */
	public static void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			run(100);
		}
	}

	/**
	 * A finger on a list's row, through the list as the window hands it touches: down 100 px from
	 * the left, moved dx to the right in four steps over 40 ms, up; dx 0 is a tap. Then runs the
	 * looper for 2 s (the row slides out, the swipe ends).
	 */
	public static void touch(ListView list, int row, int dx) {
		View child = list.getChildAt(row);
		int y = child.getTop() + child.getHeight() / 2;
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		for (int step = 0; step <= 5; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN
					: step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + 10 * step, action,
					at[0] + 100 + dx * Math.min(step, 4) / 4, at[1] + y, 0);
			e.offsetLocation(-at[0], -at[1]);
			list.dispatchTouchEvent(e);
		}
		run(2000);
	}

	/** Installs a launchable, non-system app with the given sizes; returns its APK file. */
	public static File installApp(String packageName, String label, long codeSize, long dataSize,
			long cacheSize) {
		ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = packageName;
		app.nonLocalizedLabel = label;
		app.name = label;
		app.flags = ApplicationInfo.FLAG_INSTALLED;
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), packageName + ".apk");
		try {
			apk.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(apk)) {
				out.write(("apk of " + packageName).getBytes());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		app.sourceDir = apk.getPath();
		app.publicSourceDir = apk.getPath();
		info.applicationInfo = app;
		PackageStats stats = new PackageStats(packageName);
		stats.codeSize = codeSize;
		stats.dataSize = dataSize;
		stats.cacheSize = cacheSize;
		spm.addPackage(info, stats);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		spm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			spm.addIntentFilterForActivity(main, filter);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return apk;
	}

	/** The texts of the visible text views under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/**
	 * Lays the activity's window out at 480 x 800 px and draws it into a PNG file. The window is
	 * not attached to a display, so each layer of the decor view is laid out and drawn in turn.
	 */
	public static File snapshot(Activity activity, File png) throws IOException {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
		canvas.drawColor(android.graphics.Color.BLACK);
		for (int i = 0; i < decor.getChildCount(); i++) {
			View layer = decor.getChildAt(i);
			if (layer.getVisibility() != View.VISIBLE) {
				continue;
			}
			layer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			layer.layout(0, 0, 480, 800);
			layer.draw(canvas);
		}
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}

	/**
	 * The package manager with size queries that go wrong: a package in {@link #failing} makes
	 * the query throw, as a missing permission or method does; one in {@link #removed} is
	 * measured and then removed before its report arrives; with {@link #freeFails} the request to
	 * free the caches throws. Used with @Config(shadows = ...).
	 */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class SizeQueries extends ShadowApplicationPackageManager {
		public static final Set<String> failing = new HashSet<String>();
		public static final Set<String> removed = new HashSet<String>();
		public static boolean freeFails;

		@Implementation
		protected void getPackageSizeInfoAsUser(String packageName, int userId,
				IPackageStatsObserver observer) {
			if (failing.contains(packageName)) {
				throw new SecurityException("no size for " + packageName);
			}
			super.getPackageSizeInfoAsUser(packageName, userId, observer);
			if (removed.contains(packageName)) {
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
						.removePackage(packageName);
			}
		}

		@Implementation
		protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
			if (freeFails) {
				throw new SecurityException("no right to free storage");
			}
			super.freeStorageAndNotify(freeStorageSize, observer);
		}
	}
}

package com.fensator.opt;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start in its host: starts an activity (the hub OptMain, or the one named by
 * -Dstart=CLASS), runs it for a few seconds, prints the texts its window shows and writes a PNG of
 * the window to target/start.png. Run with: mvn -q test -Dtest=StartApp [-Dstart=CLASS]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("start", "com.fensator.opt.OptMain");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		Activity activity = Robolectric.buildActivity(type).create().start().postCreate(null).resume().get();
		Host.run(3000);
		File png = Host.snapshot(activity, new File("target/start.png"));
		System.out.println("Started " + name);
		for (String text : Host.texts(activity.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		System.out.println("Window drawn to " + png.getAbsolutePath());
	}
}

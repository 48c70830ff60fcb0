package com.fensator.uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.fensator.opt.Host;
import com.fensator.opt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UninstallerMainTest {

	@Test
	public void listsUserAppsBySize() {
		Host.installApp("com.example.big", "Big", 3000, 0, 0);
		Host.installApp("com.example.small", "Small", 100, 0, 0);
		ActivityController<UninstallerMain> c = Robolectric.buildActivity(UninstallerMain.class)
				.create().start().postCreate(null).resume();
		Host.run(3000);
		ListView list = (ListView) c.get().findViewById(R.id.game_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Big", ((InstalledAppInfo) list.getAdapter().getItem(0)).appName);
		assertEquals("Small", ((InstalledAppInfo) list.getAdapter().getItem(1)).appName);
	}
}

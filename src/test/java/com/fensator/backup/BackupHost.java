package com.fensator.backup;

import com.fensator.opt.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The device state the backup runs read: an installed app's APK at /data/app/<package>-1.apk. */
final class BackupHost {

	private BackupHost() {
	}

	/** Installs a launchable user app and puts its APK file where the backup code copies it from. */
	static File installWithApk(String packageName, String label, long codeSize) throws IOException {
		Host.installApp(packageName, label, codeSize, 0, 0);
		File apk = new File("/data/app/" + packageName + "-1.apk");
		apk.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(("apk of " + packageName).getBytes());
		}
		return apk;
	}

	static void removeApk(String packageName) {
		new File("/data/app/" + packageName + "-1.apk").delete();
	}
}

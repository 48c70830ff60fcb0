package com.fensator.bat;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Sets the backlight through the hidden power manager call of early releases, which takes a value
 * from 0 to 255 for the whole screen.
 */
public class BrightnessOld extends Brightness {

	private Object mPower;
	private Method mSetBacklight;

	/**
	 * Throws when the power manager has no setBacklightBrightness(int), as on every release that
	 * lets a window set its own brightness.
	 */
	public static void checkAvailable() throws Exception {
		Class.forName("android.os.IPowerManager").getMethod("setBacklightBrightness", int.class);
	}

	public BrightnessOld(Battery activity) throws Exception {
		Class<?> serviceManager = Class.forName("android.os.ServiceManager");
		IBinder binder = (IBinder) serviceManager.getMethod("getService", String.class).invoke(null, "power");
		Class<?> stub = Class.forName("android.os.IPowerManager$Stub");
		mPower = stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
		mSetBacklight = mPower.getClass().getMethod("setBacklightBrightness", int.class);
	}

	@Override
	public void setBrightness(float brightness) {
		try {
			mSetBacklight.invoke(mPower, (int) (brightness * 255));
		} catch (Exception e) {
		}
	}
}

package com.fensator.bat;

import android.view.WindowManager;

/**
 * Sets the brightness of the Battery activity's window, which holds only while that window is in
 * front.
 */
public class BrightnessNew extends Brightness {

	private Battery mActivity;

	/**
	 * Throws when the window attributes have no screenBrightness field, so Battery's static block
	 * leaves this helper out.
	 */
	public static void checkAvailable() throws Exception {
		WindowManager.LayoutParams.class.getField("screenBrightness");
	}

	public BrightnessNew(Battery activity) {
		mActivity = activity;
	}

	@Override
	public void setBrightness(float brightness) {
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		lp.screenBrightness = brightness;
		// Setting the attributes again is what makes the window apply the new value.
		mActivity.getWindow().setAttributes(lp);
	}
}

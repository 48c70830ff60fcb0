package com.fensator.bat;

/**
 * Screen brightness helper that Battery falls back to when neither BrightnessNew nor BrightnessOld
 * can work on the device: it changes nothing, and brighttogg's system setting is all that is left.
 */
public class Brightness {

	/**
	 * Brightness from 0 (dark) to 1 (full).
	 */
	public void setBrightness(float brightness) {
	}
}

// Stand-in for the old Google AdMob SDK (com.google.ads), which no public registry serves.
package com.google.ads;

import android.location.Location;

/**
 * What an ad request asks for. No server is asked here, so what it is told is not kept.
 */
public class AdRequest {

	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode {
		NO_FILL
	}

	/**
	 * The device is ignored here, while the real AdRequest records it as a test device.
	 */
	public AdRequest addTestDevice(String device) {
		return this;
	}

	public AdRequest setLocation(Location location) {
		return this;
	}
}

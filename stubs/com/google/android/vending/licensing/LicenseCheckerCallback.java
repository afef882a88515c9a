// Stand-in for the Google Play Licensing library's callback (com.google.android.vending.licensing),
// which no public registry serves.
package com.google.android.vending.licensing;

/**
 * Hears the outcome of a licence check.
 */
public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}

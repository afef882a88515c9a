/*
 * Grants every license check at once by calling the callback's allow with 256; onDestroy has
 * nothing to release.
 */
package com.ralvotia.parkbot.common.utils;

import android.content.Context;

import com.google.android.vending.licensing.LicenseCheckerCallback;

public class LicenseProvider {

    public void onDestroy() {
        // Do nothing
    }

    public void checkLicense(final Context context, final LicenseCheckerCallback licenseCallback) {
        licenseCallback.allow(256);
    }

}

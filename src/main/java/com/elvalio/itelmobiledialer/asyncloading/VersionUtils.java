/*
 * Reports whether the device runs Honeycomb's API level or newer.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.os.Build;

public final class VersionUtils {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}

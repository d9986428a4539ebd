/*
 * Turns a dotted version name into one integer for comparison.
 */
package com.meltarix.portal.android.lib.ads;

import timber.log.Timber;

public class ApplicationHelper {

	/**
	 * Drops any suffix after "-", then weights the parts by 100000, 1000 and 10, so "1.2.3-beta"
	 * gives 102030. Four or more parts give 0. A non-numeric part or a null name gives -1.
	 */
	public int computeVersionCode(String versionName) {
		int versionCode = 0;
		try {
			String correctedVersionName = versionName;
			if (versionName.contains("-")) {
				correctedVersionName = versionName.substring(0, versionName.indexOf("-"));
			}
			String[] parts = correctedVersionName.split("\\.");

			if (parts.length == 1) {
				versionCode = Integer.valueOf(parts[0]) * 100000;
			} else if (parts.length == 2) {
				versionCode = Integer.valueOf(parts[0]) * 100000 + Integer.valueOf(parts[1]) * 1000;
			} else if (parts.length == 3) {
				versionCode = Integer.valueOf(parts[0]) * 100000 + Integer.valueOf(parts[1]) * 1000
						+ Integer.valueOf(parts[2]) * 10;
			}

		} catch(Exception e) {
			Timber.e(e, "Error creating version code from name");
			versionCode = -1;
		}

		return versionCode;
	}

}

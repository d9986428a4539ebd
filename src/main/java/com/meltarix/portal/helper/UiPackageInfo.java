/*
 * Immutable snapshot of the running package's version and identity data. fromContext builds it
 * from the PackageManager, or returns the shared NULL_INSTANCE placeholder when the lookup fails.
 */
package com.meltarix.portal.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import timber.log.Timber;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public final class UiPackageInfo  {

    public static final String NOGITHASH = "nogithash";

    // fromContext returns this one shared object when the package cannot be found. Its zero
    // numbers, "UNKNOWN" strings and NOGITHASH mark the failure, and callers can detect it by
    // identity.
    public static final UiPackageInfo NULL_INSTANCE = new UiPackageInfo(0, "UNKNOWN", "UNKNOWN", "UNKNOWN", 0, NOGITHASH);

    private final int versionCode;
    private final String versionName;
    private final String packageName;
    private final String sharedUserId;
    private final int sharedUserLabel;
    private final String gitHash;

    public UiPackageInfo(final int versionCode, final String versionName, final String packageName, final String sharedUserId, final int sharedUserLabel, final String gitHash) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.packageName = packageName;
        this.sharedUserId = sharedUserId;
        this.sharedUserLabel = sharedUserLabel;
        this.gitHash = gitHash;
    }

    public static UiPackageInfo fromContext(Context context) {
        final UiPackageInfo info;
        final PackageManager manager = context.getPackageManager();
        try {
            // Flags 0 asks only for the basic package fields, with no activities, permissions or
            // signatures.
            final PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            // The git hash here is a fixed literal, not a value read from the PackageInfo.
            info = new UiPackageInfo(packageInfo.versionCode, packageInfo.versionName, packageInfo.packageName, packageInfo.sharedUserId, packageInfo.sharedUserLabel, "afc829");
        } catch (final PackageManager.NameNotFoundException e) {
            Timber.e(e, "Could not create a legal instance, returning NULL_INSTANCE");
            return NULL_INSTANCE;
        }
        return info;
    }

    // Only version code, version name and package name have getters; shared user id, label and git
    // hash show up only through toString.
    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return "UiPackageInfo [versionCode=" + versionCode + ", versionName=" + versionName + ", packageName=" + packageName + ", sharedUserId=" + sharedUserId + ", sharedUserLabel=" + sharedUserLabel + ", gitHash=" + gitHash + "]";
    }
}

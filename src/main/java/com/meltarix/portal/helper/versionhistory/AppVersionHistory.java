package com.meltarix.portal.helper.versionhistory;

/**
 * Information about the version history of the app.
 */
public interface AppVersionHistory {

    /**
     * Get the version number of the currently running app.
     *
     * @return the current version number.
     */
    int currentVersion();

    /**
     * Get the version number of the previous version.
     *
     * @return the version number of the previous version, or 0 if no previous version is known.
     */
    int previousVersion();

    /**
     * Get the version number of the previous version.
     *
     * @param n
     *         how many versions to go back in time. It has to be a value of at least 0 where 0 is an
     *         alias for {@link #currentVersion()} and 1 is an alias for {@link #previousVersion()}.
     *         Lower values are invalid.
     * @return the version number of the previous version, or 0 if no previous version is known.
     * @throws IllegalArgumentException
     *         if `n` is lower than 0.
     */
    int previousVersion(int n);
}

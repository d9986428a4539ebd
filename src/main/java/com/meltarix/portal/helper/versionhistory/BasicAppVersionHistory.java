/*
 * Answers version queries by indexing a list ordered oldest first, newest last.
 */
package com.meltarix.portal.helper.versionhistory;

import java.util.List;

public final class BasicAppVersionHistory implements AppVersionHistory {
    private final List<Integer> history;

    public BasicAppVersionHistory(List<Integer> history) {
        this.history = history;
    }

    @Override
    public int currentVersion() {
        return previousVersion(0);
    }

    @Override
    public int previousVersion() {
        return previousVersion(1);
    }

    @Override
    public int previousVersion(int n) {
        if (n < 0) {
            throw new IllegalArgumentException(String.format("n must be >=0 , but was %s", n));
        }

        // Counts back from the end: with [3,5,8], n=0 gives 8, n=2 gives 3, and n=3 gives 0.
        return n < history.size() ? history.get(history.size() - 1 - n) : 0;
    }
}

/*
 * Collects row changes as lists of IntegerRange, one list per kind of change; single-position adds
 * are merged into runs, while range adds are appended as given.
 */
package com.meltarix.portal.android.lib.recyclerviewadapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Row changes between two cursors as ranges of positions: updated (old positions), inserted and
 * deleted. A single position next to the last range of its kind extends that range.
 */
public class ComparisonResult {

    private final List<IntegerRange> updated = new ArrayList<>();
    private final List<IntegerRange> inserted = new ArrayList<>();
    private final List<IntegerRange> deleted = new ArrayList<>();

    public List<IntegerRange> getUpdated() {
        return updated;
    }

    public List<IntegerRange> getInserted() {
        return inserted;
    }

    public List<IntegerRange> getDeleted() {
        return deleted;
    }

    public void addUpdated(int position) {
        add(updated, position);
    }

    public void addInserted(int position) {
        add(inserted, position);
    }

    public void addInserted(IntegerRange range) {
        inserted.add(range);
    }

    public void addDeleted(int position) {
        add(deleted, position);
    }

    public void addDeleted(IntegerRange range) {
        deleted.add(range);
    }

    private static void add(List<IntegerRange> ranges, int position) {
        int last = ranges.size() - 1;
        // Only a position exactly one past the last range's upper bound extends it: with [2,4]
        // last, adding 5 gives [2,5], while 7 or 3 appends [7,7] or [3,3]; ranges before the last
        // are never merged.
        if (last >= 0 && ranges.get(last).getUpper() + 1 == position) {
            ranges.set(last, IntegerRange.create(ranges.get(last).getLower(), position));
        } else {
            ranges.add(IntegerRange.create(position, position));
        }
    }

    @Override
    public String toString() {
        // For example updated=[[0,1]] inserted=[] deleted=[[5,5]], built from the lists' and
        // ranges' toString.
        return "updated=" + updated + " inserted=" + inserted + " deleted=" + deleted;
    }
}

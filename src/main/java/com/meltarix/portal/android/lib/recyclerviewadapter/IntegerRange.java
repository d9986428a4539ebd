/*
 * Holds an immutable closed range of int positions with value equality on both bounds.
 */
package com.meltarix.portal.android.lib.recyclerviewadapter;

/**
 * A closed range of positions [lower, upper].
 */
public final class IntegerRange {

    private final int lower;
    private final int upper;

    private IntegerRange(int lower, int upper) {
        // A single position is allowed (lower equals upper, count 1); a reversed range throws.
        if (upper < lower) {
            throw new IllegalArgumentException("upper < lower: " + lower + ".." + upper);
        }
        this.lower = lower;
        this.upper = upper;
    }

    public static IntegerRange create(int lower, int upper) {
        return new IntegerRange(lower, upper);
    }

    public int getLower() {
        return lower;
    }

    public int getUpper() {
        return upper;
    }

    /**
     * Number of positions in the range, e.g. [4,5] has 2.
     */
    public int getCount() {
        // [7,7] gives 1, the smallest possible count, since reversed ranges are rejected.
        return upper - lower + 1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntegerRange && ((IntegerRange) o).lower == lower && ((IntegerRange) o).upper == upper;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares both bounds; e.g. [1,2] hashes to 31 + 2 = 33.
        return 31 * lower + upper;
    }

    @Override
    public String toString() {
        return "[" + lower + "," + upper + "]";
    }
}

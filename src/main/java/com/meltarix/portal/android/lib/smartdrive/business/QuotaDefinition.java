/*
 * Holds a quota's current and max values, mapped from the quota columns, and derives the remaining
 * amount and the usage percentage.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import org.chalup.microorm.annotations.Column;

public class QuotaDefinition {
    @Column(Contract.Quotas.KEY_CURRENT_VALUE)
    public long                           current;
    @Column(Contract.Quotas.KEY_MAX_VALUE)
    public long                           max;

    public long getRemaining() {
        return max - current;
    }

    public int getPercentage() {
        // Float division: current 250 and max 1000 give 25.
        return (int) (current * 100.0F / max);
    }
}

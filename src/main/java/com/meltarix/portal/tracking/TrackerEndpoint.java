/*
 * One destination for a pixel. Implementations may throw, and MailTracker catches and logs the
 * exception for each queued task.
 */
package com.meltarix.portal.tracking;

import android.content.Context;

import com.melletix.k9.Account;

public interface TrackerEndpoint {

    void submitPixel(Context context,
                   Account account,
                   TrackerSection trackerSection,
                   String labels) throws Exception;
}

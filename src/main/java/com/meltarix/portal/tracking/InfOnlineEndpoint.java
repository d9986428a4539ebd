/*
 * Logs a section as an IOLSession event only when the section has an IOL event type and the app
 * has AGOF tracking switched on; account and labels are ignored.
 */
package com.meltarix.portal.tracking;

import android.content.Context;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;

import de.infonline.lib.IOLSession;

public class InfOnlineEndpoint implements TrackerEndpoint {

    private static final String AGOF_TRACKING_ID = "97";
    private static final String AGOF_TRACKING_ID_FIRST_START = "264";

    @Override
    public void submitPixel(Context context, Account account, TrackerSection trackerSection,
                          String labels) throws Exception {
        if (trackerSection.getIOLEventType() != null) {
            if (MailApplication.app.useAGOFTracking()) {
                // MAILLIST_FIRST is sent once per process by Tracker.trackMailList and gets its
                // own id. Every other section uses the common id, and the same id goes in both
                // string arguments.
                if(trackerSection.equals(TrackerSection.MAILLIST_FIRST)){
                    IOLSession.logEvent(trackerSection.getIOLEventType(), AGOF_TRACKING_ID_FIRST_START, AGOF_TRACKING_ID_FIRST_START);
                } else{
                    IOLSession.logEvent(trackerSection.getIOLEventType(), AGOF_TRACKING_ID, AGOF_TRACKING_ID);
                }
            }
        }
    }
}

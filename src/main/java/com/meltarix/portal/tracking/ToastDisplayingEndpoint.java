/*
 * Endpoint whose submitPixel is empty, so a pixel sent here has no effect and nothing is thrown.
 */
package com.meltarix.portal.tracking;

import android.content.Context;
import android.os.Handler;

import com.melletix.k9.Account;

public class ToastDisplayingEndpoint implements TrackerEndpoint {

    private static final Handler toastHandler = null;

    @Override
    public void submitPixel(Context context, Account account, TrackerSection trackerSection,
                          String labels) throws Exception {
    }
}

/*
 * Callbacks the host activity provides; navigator item clicks cast their context to this
 * interface.
 */
package com.meltarix.portal.ui.navigator;

import android.net.Uri;

public interface NavigatorActionInterface {
    public static final int TO_UPSELLING_CLUB_ACCOUNT = 1;

    public abstract void openBrowser(Uri anUri);

    public abstract void jump(String aJumpData, String aType, int aJumpType);
}

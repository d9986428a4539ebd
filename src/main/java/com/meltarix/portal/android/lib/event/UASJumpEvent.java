package com.meltarix.portal.android.lib.event;

import android.net.Uri;

/**
 * Asks the host to perform a UAS jump to jumpUri ("jump" scheme: host is the service id, query
 * the target). The click-track URI and the loading interface may be null.
 */
public class UASJumpEvent {

    /**
     * Implemented by screens that load the jump URL themselves instead of handing it to a browser.
     */
    public interface UASJumpLoadingInterface {
        void doUasJump(Uri jumpUri);
    }

    private final Uri jumpUri;
    private final Uri clickTrackUri;
    private final UASJumpLoadingInterface uasJumpTargetInterface;

    public UASJumpEvent(Uri jumpUri, Uri clickTrackUri) {
        this(jumpUri, clickTrackUri, null);
    }

    public UASJumpEvent(Uri jumpUri, Uri clickTrackUri, UASJumpLoadingInterface uasJumpTargetInterface) {
        this.jumpUri = jumpUri;
        this.clickTrackUri = clickTrackUri;
        this.uasJumpTargetInterface = uasJumpTargetInterface;
    }

    public Uri getJumpUri() {
        return jumpUri;
    }

    public Uri getClickTrackUri() {
        return clickTrackUri;
    }

    public UASJumpLoadingInterface getUASJumpTargetInterface() {
        return uasJumpTargetInterface;
    }
}

package com.meltarix.portal.mobilemessenger.library.events;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Posted by AlertDialogFragment when one of its buttons closed it, with the caller's extras.
 */
public class AlertDialogClosedEvent {
    private final Bundle extra;
    private final int closingButton;

    /**
     * Closed by the positive button.
     */
    public AlertDialogClosedEvent(Bundle extra) {
        this(extra, DialogInterface.BUTTON_POSITIVE);
    }

    public AlertDialogClosedEvent(Bundle extra, int closingButton) {
        this.extra = extra;
        this.closingButton = closingButton;
    }

    public Bundle getExtra() {
        return extra;
    }

    public int getClosingButton() {
        return closingButton;
    }
}

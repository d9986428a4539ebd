/*
 * Signals that folder listing finished, carrying only whether it succeeded.
 */
package com.meltarix.portal.event;

public class ListFoldersCompletedEvent extends BaseRequestCompletedEvent {

    public ListFoldersCompletedEvent(boolean isSuccess) {
        super(isSuccess);
    }

}

/*
 * Carries the outcome of a finished AbstractRestFSOperation as an event: the factory methods build
 * either a success with no error or a failure holding a SmartDriveException. Success is judged
 * only by whether the stored error is null, so createFail with a null error reads as successful.
 */
package com.meltarix.portal.android.lib.smartdrive.event;

import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.AbstractRestFSOperation;

public class OperationFinishedEvent {
    final AbstractRestFSOperation operation;
    /**
     * Stays null for events from createSuccess, and wasSuccessful tests exactly this.
     */
    SmartDriveException error = null;

    private OperationFinishedEvent(AbstractRestFSOperation operation) {
        this.operation = operation;
    }

    private OperationFinishedEvent(AbstractRestFSOperation operation, SmartDriveException error) {
        this.operation = operation;
        this.error = error;
    }

    public static OperationFinishedEvent createSuccess(final AbstractRestFSOperation op) {
        return new OperationFinishedEvent(op);
    }

    public static OperationFinishedEvent createFail(final AbstractRestFSOperation op, SmartDriveException error){
        return new OperationFinishedEvent(op, error);
    }

    public AbstractRestFSOperation getOperation() {
        return operation;
    }

    public boolean wasSuccessful() {
        return error == null;
    }

    public SmartDriveException getException() {
        return error;
    }
}

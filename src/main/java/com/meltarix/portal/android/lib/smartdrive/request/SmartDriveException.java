/*
 * A checked exception that carries an ErrorType category and, optionally, the REST operation that
 * failed, so callers can branch on the category instead of parsing messages. The constructor
 * decides the category. It can be an explicit ErrorType, COMMAND_FAILED_EXCEPTION for a
 * PrepareOperationException, UNKNOWN for any other Throwable passed with a message, or a category
 * derived from an HTTP status code. Both the type and the operation can be changed afterwards
 * through setters, so a handler can attach the operation or reclassify the error after the
 * exception is created.
 */
package com.meltarix.portal.android.lib.smartdrive.request;

import com.meltarix.portal.android.lib.smartdrive.request.restfs.AbstractRestFSOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;

public class SmartDriveException extends Exception {

    private static final long serialVersionUID = 1552748643074927389L;
    private ErrorType mType;
    private AbstractRestFSOperation mOperation;
    
    public SmartDriveException(final ErrorType type) {
        mType = type;
    }
    
    public SmartDriveException(final ErrorType type, final String message){
        super(message);
        mType = type;
    }
    
    /**
     * Java picks this constructor over the Throwable one whenever the argument's static type is
     * PrepareOperationException, which gives COMMAND_FAILED_EXCEPTION instead of UNKNOWN.
     */
    public SmartDriveException(final String msg, final PrepareOperationException ex) {
        super(msg, ex);
        mType = ErrorType.COMMAND_FAILED_EXCEPTION;
    }
    
    /**
     * Any other cause passed with a message gets the type UNKNOWN. To choose a category, use the
     * ErrorType overloads.
     */
    public SmartDriveException(final String msg, final Throwable t) {
        super(msg, t);
        mType = ErrorType.UNKNOWN;
    }
    
    public SmartDriveException(final ErrorType type, final Throwable throwable){
        super(throwable);
        mType = type;
    }
    
    /**
     * Records the failing operation but no message or cause, so getMessage() returns null.
     */
    public SmartDriveException(final ErrorType type, final AbstractRestFSOperation operation) {
        mType = type;
        mOperation = operation;
    }

    /**
     * Maps a response status to a category and uses the reason as the message. For example, 404
     * gives HTTP_NOT_FOUND, while 408 or 503 have no case and fall to HTTP_UNKNOWN_ERROR.
     */
    public SmartDriveException(final int httpStatusCode, final String reason) {
        super(reason);
        switch (httpStatusCode) {
        case 400:   mType = ErrorType.HTTP_BAD_REQUEST;         break;
        case 401:   mType = ErrorType.HTTP_UNAUTHORIZED;        break;
        case 403:   mType = ErrorType.HTTP_FORBIDDEN;           break;
        case 404:   mType = ErrorType.HTTP_NOT_FOUND;           break;
        case 405:   mType = ErrorType.HTTP_NOT_ALLOWED;         break;
        case 409:   mType = ErrorType.HTTP_CONFLICT;            break;
        case 412:   mType = ErrorType.HTTP_PRECONDITION_FAILED; break;
        // The only status in this switch whose category has no HTTP_ prefix.
        case 414:   mType = ErrorType.REQUEST_URI_TOO_LONG;     break;
        case 423:   mType = ErrorType.HTTP_LOCKED;              break;
        case 500:   mType = ErrorType.HTTP_SERVER_ERROR;        break;
        case 501:   mType = ErrorType.HTTP_NOT_IMPLEMENTED;     break;
        case 502:   mType = ErrorType.HTTP_BAD_GATEWAY;         break;
        case 507:   mType = ErrorType.HTTP_INSUFFICIENT_STORAGE;break;
        default:    mType = ErrorType.HTTP_UNKNOWN_ERROR;       break;
        }
    }

    /**
     * Lets code that caught the exception attach the operation later, replacing any operation set
     * by the constructor.
     */
    public void setOperation(final AbstractRestFSOperation operation) {
        mOperation = operation;
    }

    public AbstractRestFSOperation getOperation() {
        return mOperation;
    }
    
    public ErrorType getType() {
        return mType;
    }
    
    public void setType(final ErrorType type) {
        mType = type;
    }
    
    /**
     * The status-code constructor sets only the categories named in its switch. UNKNOWN and
     * COMMAND_FAILED_EXCEPTION come from the Throwable constructors. Every other value must be
     * passed explicitly through an ErrorType constructor or setType.
     */
    public enum ErrorType {
        BAD_CREDENTIALS,
        DUPLICATE_FOLDER,
        DATA_INCONSISTENT,
        JSON_EXCEPTION,
        COMMAND_FAILED_EXCEPTION,
        SECURITY,
        ROAMING_NOT_ALLOWED,
        DATA_RELOAD,
        PARCEL_SECURITY,
        REQUEST_URI_TOO_LONG,
        TIMEOUT,
        UNKNOWN,
        NOT_ENOUGH_DISK_SPACE,
        NAME_NOT_VALID,

        HTTP_SERVER_ERROR,
        HTTP_CONNECTION_ERROR,
        HTTP_NOT_ALLOWED,
        HTTP_REQUIRED_CONNECTION_TYPE_MISSING,

        // we also cover the following http status codes.
        HTTP_BAD_REQUEST,
        HTTP_UNAUTHORIZED,
        HTTP_FORBIDDEN,
        HTTP_NOT_FOUND,
        HTTP_CONFLICT,
        HTTP_PRECONDITION_FAILED,
        HTTP_LOCKED,
        HTTP_NOT_IMPLEMENTED,
        HTTP_BAD_GATEWAY,
        HTTP_INSUFFICIENT_STORAGE,
        HTTP_UNKNOWN_ERROR
    }
}

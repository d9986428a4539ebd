package com.meltarix.portal.mobilemessenger.gateway.fileexchange;

import com.meltarix.portal.mobilemessenger.data.XFile;

/**
 * Describes a failed upload or download for the callback. The status is -1 or 0 when no HTTP
 * response applies, and toString leaves it out only when it is 0.
 */
public class FileExchangeError {

	public enum Kind {
		/**
		 * A local error occured to convert file data needed to upload.
		 */
		CONVERSION,

		/**
		 * The server encountered an error processing our request, check HTTP error code.
		 */
		HTTP,

		/**
		 * A network error occured, i.e. timeout, airplane mode, ...
		 */
		NETWORK,

		/**
		 * Something really unexpected happened!
		 */
		UNEXPECTED,

		/**
		 * An error occurred while trying to do an on-demand encryption before sending the file.
		 */
		ENCRYPTION,

		/**
		 * Used when the server answers 403 to a request.
		 */
		EXPIRED_URL,

        /**
		 * A bad request was encountered trying to submit the file.
		 */
		BAD_REQUEST
	}

    private final Kind kind;
    private final int httpStatusCode;
    private final Throwable cause;
    private final long retryAfter;
    private final XFile file;

    /**
     * This form leaves the file null.
     */
    public FileExchangeError(Kind kind, int httpStatusCode, Throwable cause, long retryAfter) {
        this.kind = kind;
        this.httpStatusCode = httpStatusCode;
        this.cause = cause;
        this.retryAfter = retryAfter;
        this.file = null;
    }

    /**
     * Keeps the file the error belongs to, when known.
     */
    public FileExchangeError(Kind kind, int httpStatusCode, Throwable cause, long retryAfter, XFile file) {
        this.kind = kind;
        this.httpStatusCode = httpStatusCode;
        this.cause = cause;
        this.retryAfter = retryAfter;
        this.file = file;
    }

    public XFile getFile(){
        return this.file;
    }


	public Kind getKind() {
		return kind;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public Throwable getCause() {
		return cause;
	}

	public long getRetryAfter() {
		return retryAfter;
	}

	@Override
	public String toString() {
		String msg = "FileExchangeError of kind " + kind;
		if (httpStatusCode != 0) {
			msg += " (HTTP code " + httpStatusCode + ")";
		}
		if (cause != null) {
			msg += " (exception " + cause + ")";
		}
		return msg;
	}

}

/*
 * Checked exception that carries a message plus either an integer code or a root cause.
 */
package com.meltarix.android.pgp.exception;

public class PrettyGoodException extends Exception {

    /**
     * Stays 0 unless the (String, int) constructor sets it.
     */
    private int type = 0;


    public PrettyGoodException(String s) {
        super(s);

    }

    public PrettyGoodException(String s, int exceptionCode) {
        super(s);
        type = exceptionCode;
    }

    public PrettyGoodException(String s, Exception rootCause) {
        super(s, rootCause);
    }


    public int getExceptionCode() {
        return type;
    }
}

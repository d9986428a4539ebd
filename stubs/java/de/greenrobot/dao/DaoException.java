// Stand-in for greenDAO 2 (de.greenrobot.dao; its database flavour is served by no registry).
package de.greenrobot.dao;

public class DaoException extends RuntimeException {

    public DaoException(String message) {
        super(message);
    }

    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.obroren.da;

/**
 * An exception thrown by the Data Access Layer.
 */
public class DaoException extends Exception {

    public DaoException() {
        super();
    }

    public DaoException(String message) {
        super(message);
    }

    /**
     * Throwable takes the cause's toString as the message here, so getMessage is not null when the
     * cause is not null.
     */
    public DaoException(Throwable cause) {
        super(cause);
    }

    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.obroren.da;

/**
 * The request or its response could not be carried.
 */
public class TransportException extends DaoException {

    public TransportException(Exception cause) {
        // Keeps the underlying failure as the cause.
        super(cause);
    }
}

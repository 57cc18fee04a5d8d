/*
 * Extends DataException, so catching DataException or DaoException also catches it.
 */
package com.obroren.da;

/**
 * No data was received.
 */
public class NullDataException extends DataException {

    public NullDataException() {
        super();
    }

    public NullDataException(String message) {
        super(message);
    }
}

/*
 * Unchecked IllegalArgumentException for a required null argument; DaoRequest's constructor throws
 * it.
 */
package com.obroren.da;

/**
 * A required argument is null.
 */
public class NullArgumentException extends IllegalArgumentException {

    public NullArgumentException() {
        super();
    }

    public NullArgumentException(String message) {
        super(message);
    }
}

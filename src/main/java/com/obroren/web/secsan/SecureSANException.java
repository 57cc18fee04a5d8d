package com.obroren.web.secsan;

/**
 * The switch refused a secure session request, or could not be asked.
 */
public class SecureSANException extends Exception {

    public SecureSANException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, such as the I/O failure of the request.
     */
    public SecureSANException(String message, Throwable cause) {
        super(message, cause);
    }
}

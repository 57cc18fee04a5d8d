package com.obroren.da;

import com.obroren.transport.TransportError;

/**
 * The data received, or the data to send, is not usable; also a top-level error of a response.
 */
public class DataException extends DaoException {

    public DataException() {
        super();
    }

    public DataException(String message) {
        super(message);
    }

    public DataException(Throwable cause) {
        super(cause);
    }

    public DataException(TransportError error) {
        // String.valueOf, so a null error gives the message "null" rather than throwing.
        super(String.valueOf(error));
    }
}

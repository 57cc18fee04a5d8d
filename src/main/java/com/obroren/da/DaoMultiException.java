package com.obroren.da;

import java.util.ArrayList;
import java.util.List;

/**
 * Several exceptions of one response, in the order they were found.
 */
public class DaoMultiException extends DaoException {
    private List exceptions;

    public DaoMultiException() {
        // An ArrayList, so addException keeps the order the exceptions were added.
        this(new ArrayList());
    }

    /**
     * The given list is kept as is, not copied, and addException appends to it.
     */
    public DaoMultiException(List exceptions) {
        this.exceptions = exceptions;
    }

    public void addException(DaoException e) {
        exceptions.add(e);
    }

    public String getMessage() {
        // The message is the list's text, such as [a, b]; any superclass message is not included.
        return String.valueOf(exceptions);
    }
}

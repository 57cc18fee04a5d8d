package com.obroren.da;

import com.obroren.transport.OperationError;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The switch refused an operation: the errors by class, with the properties of the instance that
 * carried them.
 */
public class OperationException extends DaoException {
    /**
     * LinkedHashMap keeps the classes in the order they were added. A second error for the same
     * class replaces the first but keeps its position.
     */
    private Map operationErrors = new LinkedHashMap();
    private Map properties;

    public OperationException() {
        super();
    }

    public OperationException(String message) {
        super(message);
    }

    public void addOperationError(String clas, OperationError error) {
        operationErrors.put(clas, error);
    }

    /**
     * The errors keyed by class name.
     */
    public Map getOperationErrors() {
        return operationErrors;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public String getMessage() {
        String message = super.getMessage();
        // Example: the message "failed" gives "failed " followed by the map's text, such as
        // {Obroren_Account=...}. A null message drops the leading text and the space.
        return (message != null ? message + " " : "") + operationErrors;
    }
}

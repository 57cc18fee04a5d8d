package com.obroren.da;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A property is missing, or the switch refused some properties of an instance.
 */
public class PropertyException extends DaoException {
    private Map propertyErrors = new LinkedHashMap();

    public PropertyException() {
        super();
    }

    public PropertyException(String message) {
        super(message);
    }

    /**
     * Keeps the refused properties (name to error text) of the class; okProps are the
     * instance's other properties.
     */
    public void addPropertyErrors(String clas, Map okProps, Map errorProps) {
        // A second call for the same class replaces that class's earlier errors. The map keeps
        // classes in the order they were first added.
        propertyErrors.put(clas, errorProps);
    }

    public String getMessage() {
        String message = super.getMessage();
        // Without a message, the text is only the map, e.g. "{Port={speed=out of range}}".
        return (message != null ? message + " " : "") + propertyErrors;
    }
}

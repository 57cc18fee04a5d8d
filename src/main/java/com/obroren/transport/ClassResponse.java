package com.obroren.transport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance of a response: its class, properties, optional error or warning, refused
 * properties and associated instances.
 */
public class ClassResponse {
    private String className;
    /**
     * Keeps properties in the order added. A repeated name replaces the value but keeps its place.
     */
    private Map properties = new LinkedHashMap();
    private OperationError operationError;
    /**
     * Same ordering as properties. A second error for one name replaces the first.
     */
    private Map propertyErrors = new LinkedHashMap();
    private List associationResponses = new ArrayList();

    public ClassResponse(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * The properties by name; the map itself, so it can be added to.
     */
    public Map getProperties() {
        return properties;
    }

    public void addProperty(Property property) {
        properties.put(property.getName(), property);
    }

    public void setOperationError(OperationError operationError) {
        this.operationError = operationError;
    }

    public OperationError getOperationError() {
        return operationError;
    }

    /**
     * True for an error and for a warning.
     */
    public boolean hasOperationError() {
        return operationError != null;
    }

    public boolean hasWarning() {
        return operationError != null && operationError.isWarning();
    }

    public void addPropertyError(String name, String text) {
        propertyErrors.put(name, text);
    }

    /**
     * The refused properties: name to error text.
     */
    public Map getPropertyErrors() {
        return propertyErrors;
    }

    public boolean hasPropertyErrors() {
        return !propertyErrors.isEmpty();
    }

    public void addAssociationResponse(ClassResponse response) {
        associationResponses.add(response);
    }

    /**
     * An instance is in error when it has an error that is not a warning, refused properties or
     * an associated instance in error.
     */
    public boolean hasError() {
        // A warning alone is not an error. Associated instances are checked through their own
        // hasError, so an error at any depth counts.
        return (operationError != null && !operationError.isWarning()) || hasPropertyErrors()
                || getErrorAssociationResponses() != null;
    }

    public List getOKAssociationResponses() {
        return select(associationResponses, false);
    }

    /**
     * The associated instances in error; null when there are none.
     */
    public List getErrorAssociationResponses() {
        List list = select(associationResponses, true);
        // Returns null rather than an empty list, which is why hasError tests for null.
        return list.isEmpty() ? null : list;
    }

    /**
     * The responses that are in error (inError true) or not, in order.
     */
    static List select(List responses, boolean inError) {
        List list = new ArrayList();
        for (Object o : responses) {
            // The list must hold only ClassResponse objects, or the cast fails.
            if (((ClassResponse) o).hasError() == inError) {
                list.add(o);
            }
        }
        return list;
    }

    public String toString() {
        return "ClassResponse[class=" + className + ", properties=" + properties.values()
                + (operationError != null ? ", " + operationError : "")
                + (hasPropertyErrors() ? ", propertyErrors=" + propertyErrors : "")
                + (associationResponses.isEmpty() ? "" : ", associations=" + associationResponses) + "]";
    }
}

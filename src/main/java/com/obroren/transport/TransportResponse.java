/*
 * Holds a parsed CAL response: a top-level error, set when the switch ran none of the operations,
 * and the operation responses in the order they were added. hasError checks both levels, so a
 * caller can test one flag before walking the operations.
 */
package com.obroren.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed CAL response: an optional top-level error and one OperationResponse per operation.
 */
public class TransportResponse {
    private TransportError topLevelError;
    private List operationResponses = new ArrayList();

    public TransportError getTopLevelError() {
        return topLevelError;
    }

    public void setTopLevelError(TransportError topLevelError) {
        this.topLevelError = topLevelError;
    }

    /**
     * Returns the list itself, so anything a caller adds to it also counts in hasError and
     * toString.
     */
    public List getOperationResponses() {
        return operationResponses;
    }

    public void addOperationResponse(OperationResponse response) {
        operationResponses.add(response);
    }

    /**
     * True when a top-level error is set or any operation reports an error; the loop stops at the
     * first operation that does.
     */
    public boolean hasError() {
        if (topLevelError != null) {
            return true;
        }
        for (Object o : operationResponses) {
            if (((OperationResponse) o).hasError()) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return "TransportResponse[" + (topLevelError != null ? topLevelError + ", " : "") + operationResponses + "]";
    }
}

package com.obroren.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to one operation of a request: its opcode and the instances it returned.
 */
public class OperationResponse {
    private String opcode;
    /**
     * Kept in the order added. Both selections below are drawn from this one list.
     */
    private List classResponses = new ArrayList();

    public OperationResponse(String opcode) {
        this.opcode = opcode;
    }

    public String getOpcode() {
        return opcode;
    }

    public void addClassResponse(ClassResponse response) {
        classResponses.add(response);
    }

    /**
     * The instances without error (a warning alone is no error).
     */
    public List getOkClassResponses() {
        return ClassResponse.select(classResponses, false);
    }

    public List getErrorClassResponses() {
        return ClassResponse.select(classResponses, true);
    }

    /**
     * Builds the error selection anew on each call, so instances added after an earlier call are
     * counted too.
     */
    public boolean hasError() {
        return !getErrorClassResponses().isEmpty();
    }

    public String toString() {
        return "OperationResponse[opcode=" + opcode + ", " + classResponses + "]";
    }
}

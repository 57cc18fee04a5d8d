package com.obroren.transport;

/**
 * An error or warning the switch returned for an instance: the return code and its text.
 */
public class OperationError {
    private int returnCode;
    private String text;
    private boolean warning;

    /**
     * warning marks a return code that is only a warning; toString then starts with "Warning"
     * instead of "Error".
     */
    public OperationError(int returnCode, String text, boolean warning) {
        this.returnCode = returnCode;
        this.text = text;
        this.warning = warning;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public boolean isWarning() {
        return warning;
    }

    public String toString() {
        return (warning ? "Warning " : "Error ") + returnCode + ": " + text;
    }
}

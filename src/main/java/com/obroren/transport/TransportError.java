package com.obroren.transport;

/**
 * An error of a response as a whole: the switch did not run its operations.
 */
public class TransportError {
    private int code;
    private String text;

    /**
     * code and text come from the response; toString shows them as "Error code: text".
     */
    public TransportError(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public String toString() {
        return "Error " + code + ": " + text;
    }
}

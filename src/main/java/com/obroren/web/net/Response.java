package com.obroren.web.net;

/**
 * The answer to a Request: the status code and the data received, or the exception that kept
 * the data from arriving.
 */
public class Response {
    private Request request;
    private int status;
    private String data;
    private Exception exception;

    /**
     * The exception stays null with this constructor.
     */
    public Response(Request request, int status, String data) {
        this.request = request;
        this.status = status;
        this.data = data;
    }

    /**
     * Used when the data could not be read. getData then returns null.
     */
    public Response(Request request, int status, Exception exception) {
        this.request = request;
        this.status = status;
        this.exception = exception;
    }

    public String getData() {
        return data;
    }

    public Exception getException() {
        return exception;
    }

    public String toString() {
        // The exception is shown only when it is set. The data is always shown, null included.
        return "Response[" + request + ", status=" + status + (exception != null ? ", exception=" + exception : "")
                + ", data=" + data + "]";
    }
}

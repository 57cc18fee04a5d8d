package com.obroren.web.net;

/**
 * A request to a switch page: the file (page) asked for and the data sent with it.
 */
public class Request {
    private String file;
    /**
     * A null data makes SecureRequest send a GET.
     */
    private String data;

    public Request(String file, String data) {
        this.file = file;
        this.data = data;
    }

    public String getFile() {
        return file;
    }

    public String getData() {
        return data;
    }

    public String toString() {
        // Only the file is shown; the data is left out.
        return "Request[file=" + file + "]";
    }
}

/*
 * Sends one HTTP request to a switch page and returns the outcome as a Response instead of
 * throwing. A body makes it a UTF-8 POST; without one, HttpURLConnection's default method, GET, is
 * used. sendWithRetry calls send at most twice, and only an IOException leads to the second call.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Request;
import com.obroren.web.net.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * One request to a switch page: a POST of the body (a GET when there is none) with the given
 * headers.
 */
public class SecureRequest {
    /**
     * Connect timeout and read timeout in milliseconds, 30 seconds each.
     */
    private static final int TIMEOUT = 30000;

    private Request request;
    private Hashtable headers;

    public SecureRequest(String file, Hashtable headers, String body) {
        this.request = new Request(file, body);
        this.headers = headers;
    }

    /**
     * Sends to url + "/" + file; on an I/O failure tries once more. A failure of the second try
     * is kept in the Response.
     */
    public Response sendWithRetry(String url) {
        Response response = send(url);
        // HttpURLConnection.getInputStream throws an IOException for error statuses such as 404,
        // so those answers are retried too, and if they fail again the kept Response has status -1
        // and no data.
        if (response.getException() instanceof IOException) {
            response = send(url);
        }
        return response;
    }

    private Response send(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url + "/" + request.getFile()).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Headers must be set before the body is written, because opening the output stream
            // connects, and request properties can no longer be changed after that.
            if (headers != null) {
                for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    conn.setRequestProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            if (request.getData() != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(request.getData().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            try (InputStream in = conn.getInputStream()) {
                return new Response(request, status, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // -1 marks that no usable answer arrived; the exception holds the cause.
            return new Response(request, -1, e);
        }
    }
}

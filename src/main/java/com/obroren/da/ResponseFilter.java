package com.obroren.da;

import com.obroren.web.net.Response;

/**
 * Looks at a response before its data is read; throwing rejects the response.
 */
public interface ResponseFilter {

    /**
     * Returning normally lets the response be read.
     */
    void handleResponse(Response response) throws Exception;
}

package com.obroren.da;

/**
 * Carries a request to a data source and brings back its response.
 */
public interface ObrorenTransport {

    /**
     * Takes the request text and returns the response text.
     */
    String sendNReceive(String request) throws DaoException;

    DataSource getDataSource();
}

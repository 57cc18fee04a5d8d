/*
 * Transport that keeps a data source and an optional response filter but sends nothing:
 * sendNReceive returns null for every request.
 */
package com.obroren.da;

/**
 * File based transport
 *
 */
public class FileTransport implements ObrorenTransport {
    private DataSource ds;
    private ResponseFilter responseFilter;
    
    /**
     * Only the data source is required; the filter may be null.
     */
    public FileTransport(DataSource ds, ResponseFilter responseFilter) {
    	if(ds==null) {
    		throw new NullArgumentException();
    	}
        this.ds = ds;
        this.responseFilter = responseFilter;
    }
    
    public String sendNReceive(String request) {
        // no response is produced
        return null;
    }
    
    public DataSource getDataSource() {
        return ds;
    }
    
    public ResponseFilter getResponseFilter() {
        return responseFilter;
    }
}

/*
 * Sends requests to the data source URL as secure requests carrying AD header fields, and returns
 * the response body as text. The single-argument send targets cal.xml. Each response passes an
 * exception check, then the optional response filter, then an empty-data check, and any failure is
 * raised as a checked exception.
 */
package com.obroren.da;

import com.obroren.web.net.Request;
import com.obroren.web.net.Response;
import com.obroren.web.secsan.SecSANConnection;
import com.obroren.web.secsan.SecureRequest;
import com.obroren.web.secsan.SecureSANManager;
import com.obroren.wtcommon.debug.Debug;

import java.util.Hashtable;

/**
 * URL transport
 */
public class UrlTransport implements ObrorenTransport {
    private UrlDataSource ds;
    private ResponseFilter responseFilter;
    
	/* when set, a fake response is used
	 * instead of sending the request */
    private boolean fakeResponse = false;
    
    private final String CAL_XML_FILE = "cal.xml";
    
    public UrlTransport(DataSource ds) {
    	this(ds, null);
    }
    
    /**
     * The data source must be a UrlDataSource: the cast in init fails for any other kind, and null
     * throws NullArgumentException.
     */
    public UrlTransport(DataSource ds, ResponseFilter responseFilter) {
    	init(ds, responseFilter);
    }

    private void init(DataSource ds, ResponseFilter responseFilter) {
        if(ds==null) {
            throw new NullArgumentException("ds");
        }
        this.ds = (UrlDataSource)ds;
        this.responseFilter = responseFilter;
    }    
    
    public String sendNReceive(String request) throws DataException, SecurityException, TransportException, OperationException {
        return sendNReceive(CAL_XML_FILE, request);
    }
    
    public String sendNReceive(String file, String request) throws DataException, SecurityException, TransportException, OperationException {
        // A null request is rejected only for cal.xml; other files may be fetched with no request
        // body.
        if(request==null && file.equals(CAL_XML_FILE)) {
            throw new NullArgumentException();
        }

        String response = null;
		Debug.print("DA", "****sending request for file "+ds.getUrl()+"/"+file+":\n"+request);
		
		Response wlResponse;
		if (!fakeResponse) {
			// set up the security stuff 
			Hashtable t = new Hashtable();
			SecureSANManager ssm = SecureSANManager.getInstance();
			SecSANConnection ssc = new SecSANConnection(ssm);
			ssc.addADToHeader(t);
			SecureRequest r = new SecureRequest(file, t, request);
			// A null response from the retrying send is treated like an empty one.
			wlResponse = r.sendWithRetry(ds.getUrl());
			if (wlResponse == null) {
				Debug.print("DA", "Received null or empty response");
				throw new NullDataException();
			}
		} else {
			wlResponse = new Response(new Request("", null), -1, (Exception) null);
		}
		Debug.print("DA", "****received response:\n"+wlResponse);
		Exception e = wlResponse.getException();
		// An exception recorded in the response is printed and wrapped before the filter sees the
		// response.
		if (e != null) {
			e.printStackTrace();
		    throw new TransportException(e);
		}
		if(responseFilter!=null) {
		   try {
		       // Failures in the filter are wrapped as TransportException, so callers see one
		       // exception type for both kinds of failure.
		       responseFilter.handleResponse(wlResponse);
		   } catch (Exception ex) {
		       throw new TransportException(ex);
		   }
		}
		response = wlResponse.getData();
		// Blank data, even whitespace only, counts as no data and throws NullDataException.
		if (response == null || response.trim().length() == 0) {
			Debug.print("DA", "Received no data in response: "+wlResponse);
			throw new NullDataException();
		}
        return response;
    }
    
    public DataSource getDataSource() {
        return ds;
    }
}

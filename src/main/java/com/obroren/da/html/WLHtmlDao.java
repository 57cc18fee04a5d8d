package com.obroren.da.html;

import com.obroren.da.DaoException;
import com.obroren.da.NullDataException;
import com.obroren.da.ResponseFilter;
import com.obroren.da.TransportException;
import com.obroren.util.PropertiesParser;
import com.obroren.web.net.Response;
import com.obroren.web.secsan.SecureRequest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Reads switch pages: records of key=value lines separated by blank lines.
 */
public class WLHtmlDao {
    private String url;
    private ResponseFilter filter;

    /**
     * @param url the switch's URL
     * @param filter sees each response before it is read; may be null
     */
    public WLHtmlDao(String url, ResponseFilter filter) {
        this.url = url;
        this.filter = filter;
    }

    /**
     * GETs url/file (a query may follow the page name) and gives its records, one HashMap each,
     * in page order.
     */
    public List doGet(String file) throws DaoException {
        Response response = new SecureRequest(file, new Hashtable(), null).sendWithRetry(url);
        if (response.getException() != null) {
            throw new TransportException(response.getException());
        }
        if (filter != null) {
            try {
                filter.handleResponse(response);
            } catch (Exception e) {
                throw new TransportException(e);
            }
        }
        if (response.getData() == null) {
            throw new NullDataException("No data from " + file);
        }
        PropertiesParser parser = new PropertiesParser(
                new ByteArrayInputStream(response.getData().getBytes(StandardCharsets.UTF_8)));
        List records = new ArrayList();
        for (Iterator<Properties> it = parser.iterator(); it.hasNext();) {
            records.add(new HashMap(it.next()));
        }
        return records;
    }
}

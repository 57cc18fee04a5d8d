package com.obroren.da.html;

import com.obroren.da.DaoException;
import com.obroren.da.ResponseFilter;
import com.obroren.da.UrlDataSource;
import com.obroren.da.UrlTransport;
import com.obroren.util.PropertiesParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Reads switch pages: records of key=value lines separated by blank lines.
 */
public class WLHtmlDao {
    private UrlTransport transport;

    /**
     * @param url the switch's URL
     * @param filter sees each response before it is read; may be null
     */
    public WLHtmlDao(String url, ResponseFilter filter) {
        this.transport = new UrlTransport(new UrlDataSource(url), filter);
    }

    /**
     * GETs url/file through UrlTransport (a query may follow the page name) and gives its records,
     * one HashMap each, in page order.
     */
    public List doGet(String file) throws DaoException {
        String data = transport.sendNReceive(file, null);
        PropertiesParser parser = new PropertiesParser(
                new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        List records = new ArrayList();
        for (Iterator<Properties> it = parser.iterator(); it.hasNext();) {
            // Copying into a HashMap takes only each record's own entries, not any Properties
            // defaults.
            records.add(new HashMap(it.next()));
        }
        return records;
    }
}

package com.obroren.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Reads records of key=value lines, one record after another with a blank
 * line between them, as the switch writes its pages.
 */
public class PropertiesParser {

    public static final int NO_ERROR = 0;
    public static final int READ_ERROR = 1;

    private List<Properties> records = new ArrayList<Properties>();
    private int errorState = NO_ERROR;

    /**
     * Reads the page at the url; noCache asks the connection not to use a cached copy.
     */
    public PropertiesParser(URL url, boolean noCache) {
        try {
            URLConnection conn = url.openConnection();
            // With noCache set, caching is turned off so each read goes to the source.
            conn.setUseCaches(!noCache);
            try (InputStream in = conn.getInputStream()) {
                read(in);
            }
        } catch (IOException e) {
            // No partial records are kept after a failure. Only the error state tells a failed
            // read from an empty page.
            records.clear();
            errorState = READ_ERROR;
        }
    }

    public PropertiesParser(InputStream in) {
        try {
            read(in);
        } catch (IOException e) {
            records.clear();
            errorState = READ_ERROR;
        }
    }

    private void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Properties record = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int index = line.indexOf('=');
            // A blank line closes the current record, and the next key line starts a new one.
            // Several blank lines in a row make no empty record.
            if (line.trim().length() == 0) {
                record = null;
            } else if (index > 0) {
                if (record == null) {
                    record = new Properties();
                    records.add(record);
                }
                record.setProperty(line.substring(0, index).trim(), line.substring(index + 1).trim());
            }
        }
    }

    /**
     * 0 when the source was read, READ_ERROR when it could not be.
     */
    public int getErrorState() {
        return errorState;
    }

    /**
     * The records, each a Properties, in the order they were read.
     */
    public Iterator<Properties> iterator() {
        return records.iterator();
    }

    public void clear() {
        records.clear();
    }
}

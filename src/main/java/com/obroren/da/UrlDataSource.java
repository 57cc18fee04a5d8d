package com.obroren.da;

/**
 * A switch reached over HTTP at a URL, e.g. http://10.0.0.1; pages are asked for at url/page.
 */
public class UrlDataSource implements DataSource {
    private String url;

    public UrlDataSource(String url) {
        // A null URL is rejected here, so the error shows at construction rather than at the first
        // request.
        if (url == null) {
            throw new NullArgumentException("url");
        }
        // Stored as given, with no checking or normalizing.
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String toString() {
        return "UrlDataSource[" + url + "]";
    }
}

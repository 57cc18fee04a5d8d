package com.obroren.da;

import com.obroren.wtcommon.access.SessionContext;

/**
 * Hands out DAOs: over HTTP for a UrlDataSource, over FileTransport (answered by
 * DaoImpl.setFakeResponse files) for any other data source.
 */
public class DaoFactory {
    /**
     * Created eagerly at class load; every caller gets this one factory.
     */
    private static final DaoFactory instance = new DaoFactory();

    private DaoFactory() {
    }

    public static DaoFactory getInstance() {
        return instance;
    }

    /**
     * Only a UrlDataSource goes over HTTP. Any other source, null included, falls through to
     * FileTransport, since instanceof is false for null.
     */
    public DAO getDao(SessionContext sessionContext, DataSource ds) {
        if (ds instanceof UrlDataSource) {
            return new DaoImpl(sessionContext, new UrlTransport(ds));
        }
        return new DaoImpl(sessionContext, new FileTransport(ds, null));
    }
}

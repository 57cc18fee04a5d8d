package com.obroren.web.secsan;

/**
 * Keeps the secure session with the switches; one per application.
 */
public class SecureSANManager {
    private static SecureSANManager instance;

    private SecureSANManager() {
    }

    public static synchronized SecureSANManager getInstance() {
        if (instance == null) {
            instance = new SecureSANManager();
        }
        return instance;
    }
}

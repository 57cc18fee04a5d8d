package com.obroren.da;

/**
 * Hands out the request formatter; there is one, in slot 0.
 */
public class DataFormatterFactory {
    private static final DataFormatterFactory instance = new DataFormatterFactory();
    private final DataFormatter formatter = new DataFormatter();

    private DataFormatterFactory() {
    }

    public static DataFormatterFactory getInstance() {
        return instance;
    }

    /**
     * The formatter of that slot; every slot gives the one formatter.
     */
    public DataFormatter getFormatter(int type) {
        // type is ignored and the same instance is always returned. DataFormatter keeps no state
        // between format calls.
        return formatter;
    }
}

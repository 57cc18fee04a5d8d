package com.obroren.da;

/**
 * The kinds of switch transactions; the string value is the CAL "type" property.
 */
public class TransactionType extends ObrorenEnum {

    public static final TransactionType AD_TXN = new TransactionType(0, "AD");

    /**
     * The lookup scans only this array, so a new type must be listed here to be found.
     */
    private static final TransactionType[] all = {AD_TXN};

    private TransactionType(int value, String notation) {
        super(value, value, notation);
    }

    /**
     * The type of that notation, ignoring case; null when unknown.
     */
    public static TransactionType getTransactionType(String notation) {
        for (int i = 0; i < all.length; i++) {
            // equalsIgnoreCase gives false for null, so a null notation returns null.
            if (all[i].getStringValue().equalsIgnoreCase(notation)) {
                return all[i];
            }
        }
        return null;
    }

    public ObrorenEnum[] getSupportedEnums() {
        return all;
    }
}

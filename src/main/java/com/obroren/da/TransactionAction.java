/*
 * Three fixed ways to end a transaction, each built once with the same number as both its int
 * value and its second value, and listed in value order for getSupportedEnums.
 */
package com.obroren.da;

/**
 * How a transaction ends; the string value is the CAL "action" property.
 */
public class TransactionAction extends ObrorenEnum {

    public static final TransactionAction COMMIT = new TransactionAction(0, "Commit");
    public static final TransactionAction ABORT = new TransactionAction(1, "Abort");
    public static final TransactionAction SAVE = new TransactionAction(2, "Save");

    /**
     * Order follows the values, so all[i] has value i.
     */
    private static final TransactionAction[] all = {COMMIT, ABORT, SAVE};

    private TransactionAction(int value, String notation) {
        super(value, value, notation);
    }

    public ObrorenEnum[] getSupportedEnums() {
        return all;
    }
}

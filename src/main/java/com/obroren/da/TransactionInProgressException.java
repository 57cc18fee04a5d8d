package com.obroren.da;

import com.obroren.transport.OperationError;

/**
 * A transaction could not start because another one is in progress (return code -9999).
 */
public class TransactionInProgressException extends OperationException {
    private TransactionType type;
    private String id;
    private boolean owned;
    /**
     * Set by the switch's answer. A handler reads it, together with owned, when deciding whether
     * to abort.
     */
    private boolean abortable;

    /**
     * @param clas the class of the refused instance
     * @param error the error the switch returned
     * @param type the type of the transaction in progress
     * @param id its id
     * @param owned whether this session owns it
     * @param abortable whether it may be aborted
     */
    public TransactionInProgressException(String clas, OperationError error, TransactionType type, String id,
            boolean owned, boolean abortable) {
        // The message names only the id. Type, ownership and abortability are read through the
        // getters.
        super("Transaction in progress: " + id);
        // Records the refused instance's error the same way as for any other OperationException.
        addOperationError(clas, error);
        this.type = type;
        this.id = id;
        this.owned = owned;
        this.abortable = abortable;
    }

    public TransactionType getType() {
        return type;
    }

    public String getTransactionId() {
        return id;
    }

    public boolean isOwned() {
        return owned;
    }

    public boolean isAbortable() {
        return abortable;
    }
}

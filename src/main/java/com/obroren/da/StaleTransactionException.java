package com.obroren.da;

/**
 * The transaction named in a request is no longer known to the switch (return code -9998).
 */
public class StaleTransactionException extends OperationException {

    public StaleTransactionException(String id) {
        // The message carries the id, e.g. "Stale transaction: 42".
        super("Stale transaction: " + id);
    }
}

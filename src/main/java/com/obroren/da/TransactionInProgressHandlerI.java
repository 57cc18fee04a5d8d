package com.obroren.da;

/**
 * Decides whether a transaction found in progress should be aborted so that a new one can start.
 */
public interface TransactionInProgressHandlerI {

    /**
     * Gets the refusal with the type, id, ownership and abortability of the transaction in the
     * way. Return true to abort it.
     */
    boolean shouldAbort(TransactionInProgressException e);
}

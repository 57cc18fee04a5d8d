package com.obroren.da;

import java.util.List;

/**
 * A transaction ended in error; carries the transaction's response data, when it could be read,
 * and the failure of the abort that followed, if any.
 */
public class TransactionException extends DaoException {
    private List responses;
    private DaoException abortCause;

    public TransactionException(List responses, DaoException cause, DaoException abortCause) {
        // The transaction's failure is the cause. The abort's failure appears only in the message.
        super(cause);
        this.responses = responses;
        this.abortCause = abortCause;
    }

    public String getMessage() {
        // e.g. "...; abort failed: ...; responses: [...]". Each part is left out when it is null.
        return super.getMessage() + (abortCause != null ? "; abort failed: " + abortCause.getMessage() : "")
                + (responses != null ? "; responses: " + responses : "");
    }
}

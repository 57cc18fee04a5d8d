package com.obroren.da;

/**
 * A switch transaction: its type, and once started its id and the action that ends it.
 */
public class Transaction {
    private TransactionType type;
    private String xid;
    private TransactionAction action;

    public Transaction(TransactionType type) {
        // Not yet started: no id and no action.
        this(type, null, null);
    }

    public Transaction(TransactionType type, String xid, TransactionAction action) {
        // A type is required because TransactionDao always writes it. Id and action may stay null.
        if (type == null) {
            throw new NullArgumentException("type");
        }
        this.type = type;
        this.xid = xid;
        this.action = action;
    }

    public TransactionType getType() {
        return type;
    }

    public String getId() {
        return xid;
    }

    public TransactionAction getAction() {
        return action;
    }
}

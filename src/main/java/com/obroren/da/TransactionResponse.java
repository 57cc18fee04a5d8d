package com.obroren.da;

/**
 * The state of a request sent in a transaction: the transaction id, the request's sequence
 * number and its status (Queued, Progress, Done or Error, or the top-level error status).
 */
public class TransactionResponse {
    private String xid;
    private int seqNum;
    private String status;
    private String statusString;

    public TransactionResponse(String xid, int seqNum) {
        // This form only names a request, as TransactionResponseDao.getDTO sends it. The status
        // and its text stay null.
        this(xid, seqNum, null, null);
    }

    public TransactionResponse(String xid, int seqNum, String status, String statusString) {
        this.xid = xid;
        this.seqNum = seqNum;
        this.status = status;
        this.statusString = statusString;
    }

    public String getId() {
        return xid;
    }

    public int getSeqNumber() {
        return seqNum;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The switch's text about the status, e.g. the error message; may be null.
     */
    public String getStatusString() {
        return statusString;
    }

    public String toString() {
        // e.g. "TransactionResponse[Id=7, seqNum=3, status=Done, statusString=null]".
        return "TransactionResponse[Id=" + xid + ", seqNum=" + seqNum + ", status=" + status + ", statusString="
                + statusString + "]";
    }
}

package com.obroren.web.fabric;

import java.util.Date;

/**
 * The polling status of a switch: whether its last poll went well, the message of a failure and
 * when it was set. The poller is handed one by its caller, who shows it.
 */
public class PollingStatusSource {

    /**
     * Starts as success, with no message or time, until the first setStatus.
     */
    private boolean m_status = true;
    private String m_message;
    private Date m_time;

    /**
     * All three values are set together under the lock.
     */
    public synchronized void setStatus(boolean status, String message, Date time) {
        m_status = status;
        m_message = message;
        m_time = time;
    }

    public synchronized boolean getStatus() {
        return m_status;
    }

    public synchronized String getMessage() {
        return m_message;
    }

    public synchronized Date getTime() {
        return m_time;
    }
}

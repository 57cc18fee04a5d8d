package com.obroren.web.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The switch's clock and time zone as the switch last gave them (the first record of its event
 * list carries both); until then the local clock and zone.
 */
public class SwitchTimeInfoHandler {

    private static final SwitchTimeInfoHandler s_instance = new SwitchTimeInfoHandler();
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // switch clock minus local clock
    private long m_offsetMillis = 0;
    private TimeZone m_timeZone = TimeZone.getDefault();

    public static SwitchTimeInfoHandler getInstance() {
        return s_instance;
    }

    /**
     * Sets the switch clock, in seconds since 1970, and its time zone ID; a null leaves that part
     * as it is.
     */
    public synchronized void setSwitchTime(String seconds, String timeZone) {
        if (seconds != null) {
            // Stored as an offset so the switch time keeps moving with the local clock. For
            // example, switch 1000 s and local 990 s give 10000 ms. Text that is not a number
            // throws NumberFormatException.
            m_offsetMillis = Long.parseLong(seconds.trim()) * 1000L - System.currentTimeMillis();
        }
        if (timeZone != null) {
            // An ID that TimeZone does not know gives GMT.
            m_timeZone = TimeZone.getTimeZone(timeZone.trim());
        }
    }

    public synchronized TimeZone getTimeZone() {
        return m_timeZone;
    }

    public synchronized long getSwitchTimeInSeconds() {
        return (System.currentTimeMillis() + m_offsetMillis) / 1000L;
    }

    /**
     * A Date as text in the zone; anything else as its own text, null as "".
     */
    public String getFormatedTime(Object date, TimeZone tz) {
        if (date instanceof Date) {
            // A new format on each call, because SimpleDateFormat is not thread-safe and this
            // method is not synchronized.
            SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
            format.setTimeZone(tz);
            return format.format((Date) date);
        }
        return date == null ? "" : date.toString();
    }
}

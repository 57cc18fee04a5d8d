/*
 * Drives EventDataCollection over in-memory event lists, a stream that fails and pages served by
 * SwitchStandIn, then checks the rows it leaves in a shared EventModelAdmin and the state of the
 * PollingStatusSource it reports to. An event list is a series of key=value records separated by
 * blank lines, and it opens with the switch clock record. Every row these tests read has nine
 * columns, with the switch name first and the WWN last. Several tests run more than one collection
 * into the same model to check that a run replaces only the rows of its own WWN.
 */
package com.obroren.web.eventview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obroren.stub.SwitchStandIn;
import com.obroren.util.MapChangedEvent;
import com.obroren.web.fabric.PollingStatusSource;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventDataCollectionTest {

    /**
     * Two distinct WWNs, so the tests can check that rows are kept or replaced by the value in
     * column 8.
     */
    private static final String WWN0 = "10:00:00:00:00:00:00:01";
    private static final String WWN1 = "10:00:00:00:00:00:00:02";
    // switch clock 2020-01-01 10:00:00 GMT
    private static final String CLOCK = "SwitchTime=1577872800\nTimeZone=GMT\n\n";
    /**
     * One complete record with its time in the MMddyyyy HHmmss form. Tests repeat it to give one
     * switch two identical rows.
     */
    private static final String EVENT = "EventTime=12302019 081500\nEventLevel=INFO\nEventNumber=7\n"
        + "EventCount=1\nEventCategory=PWR-0101\nEventDescription=Power supply 1 is absent.\n\n";

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Casts one entry of the model's data vector to a list, so a whole row can be compared with
     * Arrays.asList in a single assertion.
     */
    private static List<?> row(EventModelAdmin model, int i) {
        return (List<?>) model.getDataVector().get(i);
    }

    /**
     * Runs a collection with a null status source, for tests that only look at the rows it leaves.
     */
    private static void run(EventModelAdmin model, String list, String swName, String wwn) {
        new EventDataCollection(model, stream(list), null, swName, wwn).run();
    }

    @Test
    void streamRunBuildsRowsFromBothDateFormatsAndCategoryRules() {
        EventModelAdmin model = new EventModelAdmin();
        PollingStatusSource status = new PollingStatusSource();
        // Five records. The first is dated and has a separate source and category. The second is
        // dated and has its category and message inside a bracketed description. The third and
        // fourth have month-day times with no year. The last has no description and no closing
        // blank line.
        String list = CLOCK
            + "EventTime=12302019 081500\nEventLevel=WARNING\nEventNumber=101\nEventCount=1\n"
            + "EventSource=PWR\nEventCategory=0101\nEventDescription=Power supply 1 is absent.\nService=Chassis\n\n"
            + "EventTime=01012020 090000\nEventLevel=WARNING\nEventNumber=102\nEventCount=2\nService=Blade\n"
            + "EventDescription=2020/01/01-09:00:00, [FAN-0003], 102, WARNING, switch0, Fan 2 is running slowly.\n\n"
            + "EventTime=Dec 30 08:00:00\nEventDescription=TEMP-0002 Temperature is high.\n\n"
            + "EventTime=Jan 1 10:30:00\nEventDescription=Temperature is normal.\n\n"
            + "EventTime=Jan 1 10:45:00\nEventLevel=INFO\n";
        new EventDataCollection(model, stream(list), status, "sw0", WWN0).run();

        assertEquals(5, model.getRowCount());
        // EventSource PWR and EventCategory 0101 are expected to join as PWR-0101, and this
        // record's Service value, Chassis, is kept.
        assertEquals(Arrays.asList("sw0", "2019-12-30 08:15:00", "WARNING", "Power supply 1 is absent.",
            "Chassis", "101", "1", "PWR-0101", WWN0), row(model, 0));
        // With the bracketed description layout, the row keeps only the message after the
        // timestamp, code, number, level and switch fields, and takes FAN-0003 from the brackets.
        // The Service value Blade is not kept: the row says Switch, as it does for records with no
        // Service.
        assertEquals(Arrays.asList("sw0", "2020-01-01 09:00:00", "WARNING", "Fan 2 is running slowly.",
            "Switch", "102", "2", "FAN-0003", WWN0), row(model, 1));
        // no year: after the switch clock (plus a day) means last year
        assertEquals(Arrays.asList("sw0", "2019-12-30 08:00:00", null, " Temperature is high.",
            "Switch", null, null, "TEMP-0002", WWN0), row(model, 2));
        // This month-day falls before the switch clock, so it keeps the clock's own year, unlike
        // the row above. In the row above, a leading category code was split off and its
        // separating space stayed on the message. Here there is no code, so the category is an
        // empty string, and a missing level, number or count is null.
        assertEquals(Arrays.asList("sw0", "2020-01-01 10:30:00", null, "Temperature is normal.",
            "Switch", null, null, "", WWN0), row(model, 3));
        // The unterminated last record still becomes a row. Its missing description is expected as
        // an empty string, not null.
        assertEquals(Arrays.asList("sw0", "2020-01-01 10:45:00", "INFO", "", "Switch", null, null, "", WWN0),
            row(model, 4));
        assertEquals(true, status.getStatus());
    }

    @Test
    void failingSourceSetsStatusAndClearsThatSwitchsRows() {
        EventModelAdmin model = new EventModelAdmin();
        // sw0 gets two rows and sw1 gets one, so the run below can be seen to drop only sw0's
        // rows.
        run(model, CLOCK + EVENT + EVENT, "sw0", WWN0);
        run(model, CLOCK + EVENT, "sw1", WWN1);
        PollingStatusSource status = new PollingStatusSource();
        // A stream whose first read throws, so the collection fails while reading.
        InputStream broken = new InputStream() {
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        new EventDataCollection(model, broken, status, "sw0", WWN0).run();

        // The failed run is expected to set the status false with a message and a time, and to
        // remove every WWN0 row, leaving the sw1 row at index 0.
        assertFalse(status.getStatus());
        assertEquals("There is error from event retrieval. The error state is 1", status.getMessage());
        assertNotNull(status.getTime());
        assertEquals(1, model.getRowCount());
        assertEquals(WWN1, model.getValueAt(0, 8));

        // An empty stream gives a different message, and the row count of 0 shows it also clears
        // that switch's rows.
        new EventDataCollection(model, stream(""), status, "sw1", WWN1).run();
        assertEquals("There is no event date from switch", status.getMessage());
        assertEquals(0, model.getRowCount());
    }

    @Test
    void twoSwitchesRowsKeptApartByWwn() {
        EventModelAdmin model = new EventModelAdmin();
        run(model, CLOCK + EVENT + EVENT, "sw0", WWN0);
        run(model, CLOCK + EVENT, "sw1", WWN1);
        // The third run replaces sw0's two rows with one. The expected order puts sw1's row first,
        // so the new sw0 row is added at the end rather than where the old rows were.
        run(model, CLOCK + EVENT, "sw0", WWN0);

        assertEquals(2, model.getRowCount());
        assertEquals(Arrays.asList("sw1", WWN1), Arrays.asList(model.getValueAt(0, 0), model.getValueAt(0, 8)));
        assertEquals(Arrays.asList("sw0", WWN0), Arrays.asList(model.getValueAt(1, 0), model.getValueAt(1, 8)));
    }

    @Test
    void pollsTheSwitchUrlWithEachPagesClockAndTheNewName(@TempDir Path data) throws Exception {
        // The page is copied into a temporary folder so the test can rewrite it between polls
        // without touching stubs/data.
        Files.copy(Path.of("stubs/data/EventList.txt"), data.resolve("EventList.txt"));
        // Port 0 takes any free port, and getAddress gives the port chosen.
        HttpServer standIn = SwitchStandIn.start(0, data.toFile());
        try {
            URL url = new URL("http://127.0.0.1:" + standIn.getAddress().getPort() + "/EventList.txt");
            EventModelAdmin model = new EventModelAdmin();
            PollingStatusSource status = new PollingStatusSource();
            EventDataCollection collection = new EventDataCollection(model, url, status, "sw0", WWN0);
            collection.run();
            assertEquals(3, model.getRowCount());
            assertEquals(Arrays.asList("sw0", "2019-12-30 08:15:00", "WARNING", "Power supply 1 is absent.",
                "Chassis", "101", "1", "PWR-0101", WWN0), row(model, 0));
            assertEquals("2019-12-31 23:59:00", model.getValueAt(2, 1));
            assertEquals(true, status.getStatus());

            HashMap<String, Object> names = new HashMap<>();
            // mapChanged gets a String and then an Integer. The next poll reports core1, so the
            // String is taken as the new switch name and the Integer leaves that name unchanged.
            collection.mapChanged(new MapChangedEvent(names, "core1"));
            collection.mapChanged(new MapChangedEvent(names, Integer.valueOf(5)));
            // switch clock 2021-03-20 12:00:00 GMT
            Files.writeString(data.resolve("EventList.txt"), "SwitchTime=1616241600\nTimeZone=GMT\n\n"
                + "EventTime=Mar 19 10:00:00\nEventDescription=Temperature is high.\n");
            // The second poll reads the rewritten page. Its own clock record sets the year for the
            // yearless time, and its single record replaces the three earlier rows.
            collection.run();
            assertEquals(1, model.getRowCount());
            assertEquals(Arrays.asList("core1", "2021-03-19 10:00:00"), Arrays.asList(model.getValueAt(0, 0), model.getValueAt(0, 1)));
        } finally {
            standIn.stop(0);
        }
    }
}

/*
 * Checks Debug's console output by capturing System.out while a job runs with debug on or off.
 * With debug on, printBuffer must print a hex-and-text dump; with debug off, printing calls write
 * nothing.
 */
package com.obroren.web.eventview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DebugTest {

    /**
     * The finally block restores System.out and turns debug off, even if the job throws.
     */
    private static String printed(boolean debug, Runnable job) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Debug.setDebug(debug);
        System.setOut(new PrintStream(bytes, true));
        try {
            job.run();
        } finally {
            System.setOut(out);
            Debug.setDebug(false);
        }
        return bytes.toString();
    }

    @Test
    void printBufferDumpsHexAndTextWhenDebugIsOn() {
        // ISO-8859-1 encodes each character as one byte, giving 18 bytes. The first line shows 16
        // of them. The second shows FF and 41, padded with 14 empty hex slots, and FF appears as a
        // dot in the text.
        byte[] buffer = "0123456789ABCDEF\377A".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        String expected = String.format("[EventView] [Buffer]%n"
            + "; 00000000: 30 31 32 33 34 35 36 37 38 39 41 42 43 44 45 46 [0123456789ABCDEF]%n"
            + "; 00000010: FF 41 " + "   ".repeat(14) + "[.A              ]%n");
        assertEquals(expected, printed(true, () -> Debug.printBuffer(buffer)));

        assertEquals("", printed(false, () -> {
            Debug.printBuffer(buffer);
            Debug.print("line");
            Debug.printTrace(new RuntimeException("trace"));
        }));
    }
}

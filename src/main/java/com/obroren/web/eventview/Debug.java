/*
 * Writes debug text and hex dumps of byte arrays to standard output, each message tagged with a
 * prefix. The static debug flag gates print, printBuffer and printTrace, and the task helpers go
 * through print, so these print nothing while it is false; hexPrint is not gated.
 */
package com.obroren.web.eventview;

import java.io.Serializable;
import java.util.Date;

/**
 * Debugging class.
 */
public class Debug implements Serializable{
    
    /**
     * Standard debug handler
     */
    public static boolean debug = false;
    
    /**
     * Prints the low width hex digits of value, most significant first, one 4-bit nibble at a
     * time: value 0x1A with width 2 prints 1 then A, and byte -1 prints FF.
     */
    public static void hexPrint(int value, int width) {
        String hexString = new String("0123456789ABCDEF");
        for(int i=width-1; i>=0; i--) {
            System.out.print(hexString.charAt(value>>(i*4)&0xF));
        }
    } 
    
    public static void print(byte[] buffer) {
        printBuffer(buffer, buffer.length);
    }
    
    /**
     * obj.toString() runs before the flag is checked, so a null obj throws NullPointerException
     * even with debugging off.
     */
    public static void print(Object obj) {
        print(obj.toString());
    }
    
    public static void print(String data) {
        if(debug) {
            if(data != null) 
            { 
                System.out.println("[EventView] "+data);
            }
        }
    }
    
    public static void print(String key, byte[] buffer) {
        print(key);        
        printBuffer(buffer);
    }
    
    public static void printBuffer(byte[] buffer) {
        printBuffer(buffer, buffer.length);
    }
    
    /**
     * Dumps length bytes in lines of 16: an 8-digit hex offset, the hex bytes, then a bracketed
     * text column kept in buffer2 and reset to spaces after each full line.
     */
    public static void printBuffer(byte[] buffer, int length) {
        if (!debug) return;
        print("[Buffer]");
        StringBuffer buffer2 = new StringBuffer("                ");
        System.out.print("; 00000000: ");
        for (int loop = 0; loop < length; loop++) {
            if (loop%16 == 0 && loop != 0) {
                System.out.println("["+buffer2+"]");
                System.out.print("; ");
                hexPrint(loop, 8);
                System.out.print(": ");
                for(int loop2=0; loop2<16; loop2++) {
                    buffer2.setCharAt(loop2, ' ');
                }
            }
            hexPrint(buffer[loop], 2);
            System.out.print(" ");
            if ((buffer[loop] >= 32) && (buffer[loop] <= 127)){
                buffer2.setCharAt(loop % 16, (char)buffer[loop]);
            } else {
                buffer2.setCharAt(loop % 16, '.');
            }
        }        
        // A short last line gets three spaces per missing byte so its text column lines up, and an
        // empty buffer gets a full row.
        if (length % 16 != 0 || length == 0) {
            for (int loop = 0; loop < 16-(length % 16); loop++) {
                System.out.print("   ");
            }
        }
        System.out.println("["+buffer2+"]");
    }
    
    public static void printTrace(Throwable t) {
        if (!debug) return;
        print("[Exception]");
        // Only an Exception gets a stack trace; other throwables print just their toString.
        if (t instanceof Exception) {
            ((Exception)t).printStackTrace();
        } else {
            print(t.toString());
        }
    }
    
    public static void traceTask(Object task) {
        print("[Task] "+task+" [trace at "+new Date(System.currentTimeMillis())+"]");
    }
    
    public static void startTask(Object task) {
        print("[Start Task] "+task+" [started at "+new Date(System.currentTimeMillis())+"]"); 
    }
    
    public static void endTask(Object task) {
        print("[End Task] "+task+" [ended at "+new Date(System.currentTimeMillis())+"]"); 
    }
    
    public static void setDebug(boolean value) {
        debug = value;
    }
}

// Stand-in for the RFID reader/writer at a picking station, a device this machine lacks. It keeps
// the tag lying on each reader in memory, so writing a tag works and nothing leaves the process.
package com.ralvolor.rfid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The reader of one station, found by its code. */
public final class RfidReader {
    private static final Map<String, byte[]> TAGS = new ConcurrentHashMap<String, byte[]>();

    private final String code;

    private RfidReader(String code) {
        this.code = code;
    }

    public static RfidReader open(String code) {
        return new RfidReader(code);
    }

    /** Writes data onto the tag on this reader. */
    public void write(byte[] data) {
        TAGS.put(code, data.clone());
    }
}

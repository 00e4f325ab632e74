/*
 * Stand-in for javax.comm (Java Communications API): no package registry serves javax.comm, so
 * this minimal copy holds only the members the project calls. It behaves as a machine with no
 * serial ports, or with the one serial port that the system properties javax.comm.port (its name,
 * e.g. COM3) and javax.comm.port.file (the file its bytes come from) name; see CommPortIdentifier.
 */
package javax.comm;

import java.util.EventObject;

/** An event of a serial port. */
public class SerialPortEvent extends EventObject {
    public static final int DATA_AVAILABLE = 1;
    public static final int OUTPUT_BUFFER_EMPTY = 2;
    public static final int CTS = 3;
    public static final int DSR = 4;
    public static final int RI = 5;
    public static final int CD = 6;
    public static final int OE = 7;
    public static final int PE = 8;
    public static final int FE = 9;
    public static final int BI = 10;

    private final int eventType;

    public SerialPortEvent(SerialPort source, int eventType, boolean oldValue, boolean newValue) {
        super(source);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}

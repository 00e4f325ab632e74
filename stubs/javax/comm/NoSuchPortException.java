/*
 * Stand-in for javax.comm (Java Communications API): no package registry serves javax.comm, so
 * this minimal copy holds only the members the project calls. It behaves as a machine with no
 * serial ports, or with the one serial port that the system properties javax.comm.port (its name,
 * e.g. COM3) and javax.comm.port.file (the file its bytes come from) name; see CommPortIdentifier.
 */
package javax.comm;

public class NoSuchPortException extends Exception {
    public NoSuchPortException(String message) {
        super(message);
    }
}

/*
 * Stand-in for javax.comm (Java Communications API): no package registry serves javax.comm, so
 * this minimal copy holds only the members the project calls. It behaves as a machine with no
 * serial ports.
 */
package javax.comm;

import java.util.EventListener;

/** Receives the events of a serial port. */
public interface SerialPortEventListener extends EventListener {
    void serialEvent(SerialPortEvent ev);
}

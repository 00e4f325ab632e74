/*
 * Stand-in for javax.comm (Java Communications API): no package registry serves javax.comm, so
 * this minimal copy holds only the members the project calls. It behaves as a machine with no
 * serial ports, or with the one serial port that the system properties javax.comm.port (its name,
 * e.g. COM3) and javax.comm.port.file (the file its bytes come from) name; see CommPortIdentifier.
 */
package javax.comm;

/**
 * The stand-in's driver, the class that the served javax.comm.properties names as Driver (it
 * stands for a platform's serial port driver): it registers the serial port that the system
 * property javax.comm.port names, if any.
 */
public class FileDriver implements CommDriver {
    public void initialize() {
        String name = System.getProperty("javax.comm.port", "").trim();
        if (name.length() > 0) {
            CommPortIdentifier.addPortName(name, CommPortIdentifier.PORT_SERIAL, this);
        }
    }
}

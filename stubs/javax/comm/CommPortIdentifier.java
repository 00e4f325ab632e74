/*
 * Stand-in for javax.comm (Java Communications API): no package registry serves javax.comm, so
 * this minimal copy holds only the members the project calls. It behaves as a machine with no
 * serial ports, or with the one serial port that the system properties javax.comm.port (its name,
 * e.g. COM3) and javax.comm.port.file (the file its bytes come from) name; see CommPortIdentifier.
 */
package javax.comm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Identifies a communication port. This machine has none, unless the system property
 * javax.comm.port names one serial port (e.g. -Djavax.comm.port=COM3), which the stand-in's driver
 * (FileDriver) registers at each look-up, as javax.comm registers its platform's ports through the
 * driver that javax.comm.properties names; that port's device is the
 * file javax.comm.port.file (default: the port name in the temporary directory): each byte appended
 * to the file while the port is open arrives at the port as a device's byte does, e.g. a scanned
 * code with its end byte: printf 'T0001\r' >> /tmp/COM3.
 */
public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;
    public static final int PORT_PARALLEL = 2;

    private final String name;
    private final int portType;
    /** the application that has the port open, or null */
    private String owner;
    /** the registered ports by name */
    private static final Map<String, CommPortIdentifier> PORTS = new LinkedHashMap<String, CommPortIdentifier>();

    private CommPortIdentifier(String name, int portType) {
        this.name = name;
        this.portType = portType;
    }

    /** Registers a port of a driver (once a name). */
    public static void addPortName(String portName, int portType, CommDriver driver) {
        synchronized (PORTS) {
            if (!PORTS.containsKey(portName)) {
                PORTS.put(portName, new CommPortIdentifier(portName, portType));
            }
        }
    }

    private static List<CommPortIdentifier> ports() {
        new FileDriver().initialize();
        synchronized (PORTS) {
            return new ArrayList<CommPortIdentifier>(PORTS.values());
        }
    }

    /** @return the ports of this machine: none, or the set one */
    public static Enumeration getPortIdentifiers() {
        return Collections.enumeration(ports());
    }

    /** @throws NoSuchPortException when portName is not a registered port */
    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        for (CommPortIdentifier port : ports()) {
            if (port.name.equals(portName)) {
                return port;
            }
        }
        throw new NoSuchPortException("no such port: " + portName);
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return portType;
    }

    /** Opens the port for appName; @throws PortInUseException while another one has it open */
    public synchronized CommPort open(String appName, int timeout) throws PortInUseException {
        if (owner != null) {
            throw new PortInUseException("port " + name + " is in use by " + owner);
        }
        File device = new File(System.getProperty("javax.comm.port.file", new File(System.getProperty("java.io.tmpdir"), name).getPath()));
        owner = appName;
        return new FileSerialPort(this, device);
    }

    /** Called by the port when it is closed. */
    synchronized void closed() {
        owner = null;
    }
}

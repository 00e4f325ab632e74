/*
 * Stand-in for javax.comm (Java Communications API): no package registry serves javax.comm, so
 * this minimal copy holds only the members the project calls. It behaves as a machine with no
 * serial ports.
 */
package javax.comm;

import java.util.Collections;
import java.util.Enumeration;

/** Identifies a communication port; on this machine there are none. */
public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;
    public static final int PORT_PARALLEL = 2;

    private final String name;
    private final int portType;

    private CommPortIdentifier(String name, int portType) {
        this.name = name;
        this.portType = portType;
    }

    /** @return the ports of this machine: none */
    public static Enumeration getPortIdentifiers() {
        return Collections.enumeration(Collections.emptyList());
    }

    /** @throws NoSuchPortException always, as there are no ports */
    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        throw new NoSuchPortException("no such port: " + portName);
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return portType;
    }

    /** @throws PortInUseException always, as there is no device behind the port */
    public CommPort open(String appName, int timeout) throws PortInUseException {
        throw new PortInUseException("port " + name + " cannot be opened");
    }
}

/*
 * Stand-in for javax.comm (Java Communications API): no package registry serves javax.comm, so
 * this minimal copy holds only the members the project calls. It behaves as a machine with no
 * serial ports, or with the one serial port that the system properties javax.comm.port (its name,
 * e.g. COM3) and javax.comm.port.file (the file its bytes come from) name; see CommPortIdentifier.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;

/** An open communication port. */
public abstract class CommPort {
    protected String name;

    public String getName() {
        return name;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract int getInputBufferSize();

    public abstract void close();
}

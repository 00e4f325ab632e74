/*
 * Stand-in for javax.comm (Java Communications API): no package registry serves javax.comm, so
 * this minimal copy holds only the members the project calls. It behaves as a machine with no
 * serial ports.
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

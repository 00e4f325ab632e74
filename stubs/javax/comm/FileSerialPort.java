/*
 * Stand-in for javax.comm (Java Communications API): no package registry serves javax.comm, so
 * this minimal copy holds only the members the project calls. It behaves as a machine with no
 * serial ports, or with the one serial port that the system properties javax.comm.port (its name,
 * e.g. COM3) and javax.comm.port.file (the file its bytes come from) name; see CommPortIdentifier.
 */
package javax.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;

/**
 * The open set port: its device is a file. While the port is open, a thread reads what is appended
 * to the file (from its length at opening on), keeps the bytes in the port's input buffer and tells
 * the listener DATA_AVAILABLE, as a serial port does when its device sends bytes.
 */
class FileSerialPort extends SerialPort implements Runnable {
    private static final int BUFFER_SIZE = 4096;

    private final CommPortIdentifier id;
    private final File device;
    /** the file's length at opening: what it held before is not sent */
    private final long start;
    private final byte[] buffer = new byte[BUFFER_SIZE];
    /** bytes received and not yet read */
    private int count;
    private volatile SerialPortEventListener listener;
    private boolean notifyOnData;
    private volatile boolean closed;

    private final InputStream in = new InputStream() {
        @Override
        public int available() {
            synchronized (buffer) {
                return count;
            }
        }

        @Override
        public int read() {
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            synchronized (buffer) {
                int n = Math.min(len, count);
                System.arraycopy(buffer, 0, b, off, n);
                count -= n;
                System.arraycopy(buffer, n, buffer, 0, count);
                return n;
            }
        }
    };

    FileSerialPort(CommPortIdentifier id, File device) {
        this.id = id;
        this.device = device;
        this.name = id.getName();
        this.start = device.length();
        Thread t = new Thread(this, "serial port " + name);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        try {
            device.createNewFile();
            FileInputStream file = new FileInputStream(device);
            try {
                file.skip(start);
                byte[] chunk = new byte[256];
                while (!closed) {
                    int n = file.read(chunk);
                    if (n <= 0) {
                        Thread.sleep(100);
                        continue;
                    }
                    synchronized (buffer) {
                        n = Math.min(n, BUFFER_SIZE - count); // a full buffer loses the rest (overrun)
                        System.arraycopy(chunk, 0, buffer, count, n);
                        count += n;
                    }
                    SerialPortEventListener l = listener;
                    if (l != null && notifyOnData && !closed) {
                        l.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE, false, true));
                    }
                }
            } finally {
                file.close();
            }
        } catch (IOException ex) {
            System.out.println(name + ": " + device + ": " + ex);
        } catch (InterruptedException ex) {
            // closed
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return in;
    }

    @Override
    public int getInputBufferSize() {
        return BUFFER_SIZE;
    }

    @Override
    public void close() {
        closed = true;
        listener = null;
        id.closed();
    }

    @Override
    public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
        if (this.listener != null) {
            throw new TooManyListenersException();
        }
        this.listener = listener;
    }

    @Override
    public void removeEventListener() {
        listener = null;
    }

    @Override
    public void notifyOnDataAvailable(boolean enable) {
        notifyOnData = enable;
    }

    @Override
    public void notifyOnParityError(boolean enable) {
    }

    @Override
    public void notifyOnFramingError(boolean enable) {
    }
}

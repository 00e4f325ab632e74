/*
 * Reads barcodes from a serial port through the javax.comm API and hands each one to a
 * BarCodeReceiver. setCodeReceiver opens the port, or starts a background thread that retries
 * every two seconds. Once open, the port sends data, parity and framing events to serialEvent.
 * Incoming bytes build up in rcvBuffer, counted by cntStoredBytes, and are cut into messages at
 * terminalBytes; with no terminator, they are read after a one-second pause and control bytes are
 * trimmed. Closing, or passing a null receiver, releases the port and stops the retry thread.
 */
package com.solrinix.scanner;

import com.solrinix.comm.InvalidMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public class CodeScannerImpl implements CodeScanner, SerialPortEventListener, Runnable {
    private final CommPortIdentifier portID;
    private SerialPort port;
    private InputStream in;
    /**
     * Sized to the port's input buffer on open and dropped on close; it holds partial messages
     * between events.
     */
    private byte[] rcvBuffer;
    private BarCodeReceiver barCodeReceiver;
    // 缓存的字节数量
    private int cntStoredBytes = 0;

    /**
     * 条码结束标志字符，默认为回车。
     */
    private byte[] terminalBytes = {13};

    /**
     * 重新打开时使用
     */
    private Thread reopenThread;

    /**
     *
     * @param portName 端口名，如COM1。
     */
    public CodeScannerImpl(String portName) {
        // An unknown port name fails at once with IllegalArgumentException; the port is not opened
        // here.
        this.portID = createByName(portName);
    }

    /**
     * @param portName 端口名，如COM1。
     * @param terminalBytes 一次扫描的终止字节，如回车\r
     */
    public CodeScannerImpl(String portName, byte[] terminalBytes) {
        this(portName);
        // A null array switches to the timed, trimming mode in notifyAvailable.
        this.terminalBytes = terminalBytes;
    }

    private static CommPortIdentifier createByName(String name) {
        try {
            return CommPortIdentifier.getPortIdentifier(name);
        } catch (NoSuchPortException ex) {
            throw new IllegalArgumentException("找不到" + name);
        }
    }

    public void setCodeReceiver(BarCodeReceiver receiver) throws IllegalStateException {
        if (receiver != null) {
            // The receiver is stored before opening, so the retry thread, which loops while
            // barCodeReceiver is non-null, sees it.
            barCodeReceiver = receiver;
            if (!isOpen()) {
                if (!open()) {
                    // The retry thread runs run() in the caller's thread group and is named after
                    // the port.
                    reopenThread = new Thread(Thread.currentThread().getThreadGroup(), this, "reopen " + getName());
                    reopenThread.start();
                }
            }
        } else {
            // For a null receiver, the port is closed only if a receiver was set before.
            if (barCodeReceiver != null) {
                close();
            }
        }
        barCodeReceiver = receiver;
    }

    @Override
    public void run() {
        try {
            // Each try waits 2 s first and uses a 1 ms open timeout. The loop ends on success,
            // when the receiver is cleared, or when close() interrupts the sleep.
            while (barCodeReceiver != null) {
                Thread.sleep(2000);
                try {
                    setPort((SerialPort) portID.open("CodeScanner", 1));
                    debug("被打开");
                    break;
                } catch (Exception ex) {
                }
            }
        } catch (InterruptedException ex) {
        }
        reopenThread = null;
    }

    @Override
    public boolean open() {
        try {
            // An already open port is released first. The open uses a 100 ms timeout, and failures
            // are logged and returned as false, not thrown.
            if (isOpen())
                close();
            setPort((SerialPort) portID.open("CodeScanner", 100));
            return true;
        } catch (Exception ex) {
            debug(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            return false;
        }
    }

    @Override
    public synchronized void close() {
        if (reopenThread != null) {
            try {
                // Interrupting ends a pending retry sleep.
                reopenThread.interrupt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (port != null) {
            // The listener is removed before closing. setPort(null) then clears in and rcvBuffer,
            // which makes isOpen false.
            port.removeEventListener();
            port.close();
            setPort(null);
        }
    }

    @Override
    public synchronized boolean isOpen() {
        // Open means setPort obtained an input stream, not merely that port is set.
        if (in == null)
            return false;
        return true;
    }

    // SerialPortEventListener
    @Override
    public void serialEvent(SerialPortEvent ev) {
        SerialPort port = (SerialPort) ev.getSource();
        port.getName();
        // Events that arrive after close find port null and are ignored.
        if (this.port == null) {
            // The port has already been closed.
            return;
        }

        switch (ev.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                if (in != null)
                    notifyAvailable();
                break;
            case SerialPortEvent.OE:
                debug("//Overrun error");
                break;
            case SerialPortEvent.PE:
                debug("//Parity error");
                break;
            case SerialPortEvent.FE:
                debug("//Framing error");
                break;
            default:
                break;
        }

    }

    private void setPort(SerialPort port) {
        this.port = port;
        if (port == null) { // port closed
            in = null;
            rcvBuffer = null;
        } else {
            // Parity, framing and data-available notification is switched on before the listener
            // is attached.
            port.notifyOnParityError(true);
            port.notifyOnFramingError(true);
            port.notifyOnDataAvailable(true);

            try {
                in = port.getInputStream();
                // Buffer capacity equals the driver's input buffer size, the upper bound for one
                // stored message.
                rcvBuffer = new byte[port.getInputBufferSize()];
            } catch (IOException ex) {
                debug("Cannot open input stream");
            }
            try {
                port.addEventListener(this);
            } catch (TooManyListenersException ex) {
                debug(ex);
            }
        }

    }

    private void notifyAvailable() {
        try {
            // A data event with nothing to read is ignored.
            if (in.available() == 0)
                return;

            if (terminalBytes != null) {// 以终端字节(bytes)做为消息的边界。
                readDataAgainstTerminal();
                return;
            }

            // 以下为没有指定条码结束符号的处理
            try {
                // With no terminator, a 1 s pause lets the rest of the scan arrive. The read is
                // capped by the space left in rcvBuffer.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }// 让读串口程序等待若干时间，以便数据收集完整。
            int cnt = Math.min(in.available(), rcvBuffer.length - cntStoredBytes);
            cnt = in.read(rcvBuffer, cntStoredBytes, cnt);
            cntStoredBytes += cnt;
            int offset = 0;
            byte[] bytesStore = rcvBuffer;
            // Bytes below 32 are trimmed from both ends, and lastIndex is then a count from
            // offset. For CR LF 'A' 'B' CR, offset ends at 2 and lastIndex at 2, so 'AB' is passed
            // on.
            int lastIndex = cntStoredBytes;
            // 跳过条码的开始无意义字节
            while (bytesStore[offset] < 32 && offset < cntStoredBytes) {
                offset++;
                lastIndex--;
            }
            // 跳过条码尾部的无意义字节
            while (bytesStore[offset + lastIndex - 1] < 32 && lastIndex > 0)
                lastIndex--;
            // Each timed read is one message, so the store is emptied whether or not it was passed
            // on.
            cntStoredBytes = 0;
            if (lastIndex > 1) { // 大于1个字节才为条码规则处理的内容。
                handleMessage(bytesStore, offset, lastIndex);
            }
        } catch (IOException ex) {
            debug(ex);
        } catch (InvalidMessageException ex) {
            // When the receiver rejects a message with InvalidMessageException, pending port input
            // is discarded.
            clearInputBuffer();
        } catch (Throwable ex) {
            cntStoredBytes = 0;
            ex.printStackTrace();
        }

    }

    private void readDataAgainstTerminal() throws IOException {
        int cntStoredBytes = this.cntStoredBytes;
        // The search resumes terminator length minus one bytes before the old end, so a terminator
        // split across two reads is still found. A 2-byte terminator with 5 stored bytes starts at
        // 4.
        int startIndex = Math.max(cntStoredBytes - this.terminalBytes.length + 1, 0);
        byte[] bytesStore = this.rcvBuffer;
        cntStoredBytes += in.read(bytesStore, cntStoredBytes, Math.min(in.available(), bytesStore.length - cntStoredBytes));
        try {
            int index;
            // Each terminator found yields the bytes before it as one message (empty ones
            // skipped), then the rest moves to the buffer start. With terminator CR and stored
            // '12' CR '34' CR '5', '12' and '34' are delivered, and '5' (count 1) waits for the
            // next event.
            while ((index = indexOfFirstByte(bytesStore, startIndex, cntStoredBytes, this.terminalBytes)) >= 0) {
                if (index > 0) {
                    handleMessage(bytesStore, 0, index);
                }
                cntStoredBytes -= index + this.terminalBytes.length;
                // Zero left means the terminator ended the data, so there is nothing to shift.
                if (cntStoredBytes <= 0) {
                    break;
                }
                System.arraycopy(bytesStore, index + this.terminalBytes.length, bytesStore, 0, cntStoredBytes);
                startIndex = 0;
            }
        } catch (InvalidMessageException ex) {
            clearInputBuffer();
        } catch (Throwable ex) {
            cntStoredBytes = 0;
            ex.printStackTrace();
        }
        if (cntStoredBytes >= bytesStore.length) // 缓冲区满而无结束字节：丢弃，以便继续读取
            cntStoredBytes = 0;
        // The local count is written back to the field once, at the end.
        this.cntStoredBytes = cntStoredBytes;
    }

    /**
     * 自字符串bytesStore中搜索满足searchedBytes数组内容首次出现的位置。
     *
     * @param bytesStore
     * @param startIndex 起始位置
     * @param lastIndex
     * @param searchedBytes 要查找的字节数组
     * @return 满足searchedBytes数组内容首次出现的位置，若未找到则返回-1。
     */
    private static int indexOfFirstByte(final byte[] bytesStore, int startIndex, final int lastIndex, final byte[] searchedBytes) {
        // lastIndex is the exclusive end of valid data, and lastStartIndex is the last position
        // where the whole pattern fits: end 7 with a 1-byte pattern gives 6.
        final int lastStartIndex = lastIndex - searchedBytes.length;
        if (lastStartIndex >= bytesStore.length || startIndex > lastStartIndex)
            return -1;

        final byte firstByte = searchedBytes[0];

        search: while (true) {
            // Simple scan: jump to the next match of the first byte and compare the rest; on a
            // mismatch, restart one position later.
            while (startIndex <= lastStartIndex && bytesStore[startIndex] != firstByte) {
                startIndex++;
            }
            if (startIndex > lastStartIndex)
                return -1;
            int index = startIndex + 1;
            for (int cntMatchedBytes = 1; cntMatchedBytes < searchedBytes.length && index < bytesStore.length; cntMatchedBytes++) {
                if (bytesStore[index++] != searchedBytes[cntMatchedBytes]) {
                    startIndex++;
                    continue search;
                }
            }
            return startIndex;
        }
    }

    private void clearInputBuffer() {
        // Resets the stored count and reads whatever is available into rcvBuffer to discard it;
        // errors are ignored.
        cntStoredBytes = 0;
        try {
            in.read(rcvBuffer, 0, in.available());
        } catch (Exception ex) {
        }
    }

    private void handleMessage(byte[] bytes, int start, int count) {
        // The field is read once, so a receiver cleared by another thread is not called after the
        // null check.
        BarCodeReceiver rcv = barCodeReceiver;
        if (rcv != null)
            rcv.processCode(bytes, start, count);
    }

    private void debug(Object e) {
        // The port name is put straight in front of each log message.
        System.out.println(getName() + e);
    }

    @Override
    public String getName() {
        return portID.getName();
    }

    @Override
    protected void finalize() throws Throwable {
        // A port still open at finalization is released.
        if (isOpen()) {
            close();
            debug(this.getClass().getName() + " finalized");
        }
        super.finalize();
    }

    public byte[] getTerminalBytes() {
        return terminalBytes;
    }

    public void setTerminalBytes(byte[] terminalBytes) {
        this.terminalBytes = terminalBytes;
    }
}

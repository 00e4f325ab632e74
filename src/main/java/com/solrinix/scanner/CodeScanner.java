package com.solrinix.scanner;

/** A bar code scanner device that hands each scanned code to a BarCodeReceiver. */
public interface CodeScanner {
    /**
     * Sets who receives the codes (opening the device as needed); null detaches the receiver and
     * closes the device.
     */
    void setCodeReceiver(BarCodeReceiver receiver) throws IllegalStateException;

    /** @return whether the device could be opened */
    boolean open();

    void close();

    boolean isOpen();

    /** The device (port) name, e.g. COM1. */
    String getName();
}

package com.solrinix.scanner;

/** Receives pallet (salver) codes scanned at several entrances, each code with its entrance. */
public interface SalverCodeReceiver {
    /** The code is codeBuffer[begin .. begin+count-1], scanned at entranceID. */
    void processCode(Object entranceID, byte[] codeBuffer, int begin, int count);
}

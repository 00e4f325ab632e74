package com.solrinix.scanner;

/** Receives scanned bar codes. */
public interface BarCodeReceiver {
    /** The code is codeBuffer[begin .. begin+count-1]. */
    void processCode(byte[] codeBuffer, int begin, int count);
}

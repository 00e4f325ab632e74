package com.solrinix.comm;

/** A message (e.g. bytes read from a serial port) that does not follow the expected format. */
public class InvalidMessageException extends RuntimeException {
    public InvalidMessageException(String message) {
        super(message);
    }
}

// Stand-in for com.foeris.y.common.exception.ConnectionException, the exception of the outside
// common library used by the WCS client SDK; no registry serves it.
package com.foeris.y.common.exception;

/** A remote system (the WCS) could not be reached or gave no usable answer. */
public class ConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}

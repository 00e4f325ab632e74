package com.solrinix.client;

import java.io.Serializable;

/**
 * The server's answer to one request: a success flag and the returned value (on failure, the
 * error message).
 */
public class ObjectFromServlet implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private Object returnedValue;

    public ObjectFromServlet(boolean success, Object returnedValue) {
        this.success = success;
        this.returnedValue = returnedValue;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getReturnedValue() {
        return returnedValue;
    }

    public void setReturnedValue(Object returnedValue) {
        this.returnedValue = returnedValue;
    }

    public String toString() {
        return (success ? "OK: " : "FAILED: ") + returnedValue;
    }
}

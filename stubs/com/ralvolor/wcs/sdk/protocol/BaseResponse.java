// Stand-in for the WCS client SDK (com.ralvolor.wcs.sdk), which no registry serves.
package com.ralvolor.wcs.sdk.protocol;

import java.io.Serializable;

/**
 * A reply of the WCS: code 0 means success; otherwise message says why the WCS refused. The JSON
 * reply {"code":..,"message":..} is read into it.
 */
public class BaseResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

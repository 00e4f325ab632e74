package com.usun.tools.sjdr.data;

import java.io.Serializable;

/** One rejected import line: its index in the imported row list (0-based) and the reason. */
public class ErrLineInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int lineIndex;
    private final String message;

    public ErrLineInfo(int lineIndex, String message) {
        this.lineIndex = lineIndex;
        this.message = message;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public String getMessage() {
        return message;
    }
}

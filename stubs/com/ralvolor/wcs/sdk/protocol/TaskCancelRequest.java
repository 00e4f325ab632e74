// Stand-in for the WCS client SDK (com.ralvolor.wcs.sdk), which no registry serves.
package com.ralvolor.wcs.sdk.protocol;

/** Asks the WCS to drop a task it was given, by task code. */
public class TaskCancelRequest extends BaseRequest {
    private static final long serialVersionUID = 1L;

    private String task_code;
    private String reason;

    public String getTask_code() {
        return task_code;
    }

    public void setTask_code(String task_code) {
        this.task_code = task_code;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}

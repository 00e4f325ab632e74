// Stand-in for the WCS client SDK (com.ralvolor.wcs.sdk), which no registry serves.
package com.ralvolor.wcs.sdk.protocol;

/** Hands a transport task (move a container from one location to another) to the WCS. */
public class TaskPublishRequest extends BaseRequest {
    private static final long serialVersionUID = 1L;

    private String task_code;
    private String task_type;
    private String display_message;
    private String container_code;
    private Integer container_type;
    private String from_location_no;
    private String to_location_no;
    private Integer priority;
    private String remark;

    public String getTask_code() {
        return task_code;
    }

    public void setTask_code(String task_code) {
        this.task_code = task_code;
    }

    public String getTask_type() {
        return task_type;
    }

    public void setTask_type(String task_type) {
        this.task_type = task_type;
    }

    public String getDisplay_message() {
        return display_message;
    }

    public void setDisplay_message(String display_message) {
        this.display_message = display_message;
    }

    public String getContainer_code() {
        return container_code;
    }

    public void setContainer_code(String container_code) {
        this.container_code = container_code;
    }

    public Integer getContainer_type() {
        return container_type;
    }

    public void setContainer_type(Integer container_type) {
        this.container_type = container_type;
    }

    public String getFrom_location_no() {
        return from_location_no;
    }

    public void setFrom_location_no(String from_location_no) {
        this.from_location_no = from_location_no;
    }

    public String getTo_location_no() {
        return to_location_no;
    }

    public void setTo_location_no(String to_location_no) {
        this.to_location_no = to_location_no;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}

/*
 * Holds the fields a task request carries: the task code, type and procedure, a message to show in
 * transit, the send time, the container moved and its type, the start and target points, a
 * priority and a remark. The publish request extends it without adding fields. Every setter stores
 * its argument as given, with no checks, so null or any other value is accepted. Only container
 * type and priority start at 0; every other field is null until set.
 */
package com.ralvolor.wms.stock.baserequest;

import java.util.Date;

public class WcsTaskBaseRequest extends BaseRequest {
    private String task_code;//wms中出现的任务编号

    private String pre_task_code;
    private String task_type;//任务类型
    private String task_procedure;//wms中设置的任务流程
    private String display_message;//在途显示内容

    /**
     * The getter returns this same Date object, not a copy, so changing the returned Date changes
     * this request.
     */
    private Date task_send_datetime;//WMS任务下发时间

    public String getContainer_type_desc() {
        return container_type_desc;
    }

    public void setContainer_type_desc(String container_type_desc) {
        this.container_type_desc = container_type_desc;
    }

    private String container_type_desc;//wms中对应的容器类型名称


    private String container_code;//容器编号

    /**
     * Starts at 0 rather than null, so an unset type reads as 0, but the setter still accepts
     * null.
     */
    private Integer container_type=0;//容器类型ID

    private String from_location_no;//起始点

    private String to_location_no;//目标点

    /**
     * Also defaults to 0; no range is enforced, so any Integer or null can be stored.
     */
    private Integer priority = 0;

    private String remark;//备注

    public String getDisplay_message() {
        return display_message;
    }

    public void setDisplay_message(String display_message) {
        this.display_message = display_message;
    }

    public Date getTask_send_datetime() {
        return task_send_datetime;
    }

    public void setTask_send_datetime(Date task_send_datetime) {
        this.task_send_datetime = task_send_datetime;
    }

    public String getTask_code() {
        return task_code;
    }

    public void setTask_code(String task_code) {
        this.task_code = task_code;
    }

    public String getTask_type() {
        return task_type;
    }

    public String getTask_procedure() {
        return task_procedure;
    }

    public void setTask_procedure(String task_procedure) {
        this.task_procedure = task_procedure;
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

    public void setTask_type(String task_type) {
        this.task_type = task_type;
    }

    public String getPre_task_code() {
        return pre_task_code;
    }

    public void setPre_task_code(String pre_task_code) {
        this.pre_task_code = pre_task_code;
    }
}

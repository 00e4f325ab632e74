package com.solrinix.stock;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A warehouse task (instruction) sent between client, WMS server and WCS: move a carrier
 * (pallet) from one cell to another. The status values are the codes of the instruction
 * tables' status column (zt).
 */
public class Instruction implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Waiting to be executed. */
    public static final String READY = "0";
    /** Being executed. */
    public static final String BUSY = "1";
    /** Done. */
    public static final String FINISHED = "2";
    /** The target cell was found full when putting the pallet in. */
    public static final String FULL_IN = "3";
    /** The source cell was found empty when taking the pallet out. */
    public static final String EMPTY_OUT = "4";

    /** Priority of execution (larger first). */
    public int priority;
    /** Number of stacked empty pallets carried (0: a loaded pallet). */
    public short emptySalvers;
    /** URL the executor reports the status back to (null: no report). */
    public String feedbackURL;

    private int no;
    private String type;
    private String carrier;
    private String producer;
    private StockCell from;
    private StockCell to;
    private String[] footprint;
    private String remark;
    private String gotoDevice;
    private Object status = READY;
    private int qty;
    private double weight;
    private String carrierLoc;
    private String jobNo;

    public Instruction() {
    }

    /** @param no the instruction number (zlbh) */
    public Instruction(int no) {
        this.no = no;
    }

    public Instruction(Integer no) {
        this(no == null ? 0 : no.intValue());
    }

    /** The instruction number (zlbh). */
    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    /** The task type, e.g. "入库", "出库", "转库", may be prefixed as "x.y.入库". */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The carrier (pallet) number. */
    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    /** Who made the task (user, device or entrance). */
    public String getProducer() {
        return producer;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    /** The source cell, null when the pallet comes from outside the rack. */
    public StockCell getFrom() {
        return from;
    }

    public void setFrom(StockCell from) {
        this.from = from;
    }

    /** The target cell, null when the pallet leaves the rack. */
    public StockCell getTo() {
        return to;
    }

    public void setTo(StockCell to) {
        this.to = to;
    }

    /** Where the task is stored: {status column, table, ...}, e.g. {"zt","cprkzl"}. */
    public String[] getFootprint() {
        return footprint;
    }

    public void setFootprint(String[] footprint) {
        this.footprint = footprint;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /** The device (outlet, station) the pallet goes to. */
    public String getGotoDevice() {
        return gotoDevice;
    }

    public void setGotoDevice(String gotoDevice) {
        this.gotoDevice = gotoDevice;
    }

    /** One of READY, BUSY, FINISHED, FULL_IN, EMPTY_OUT (as reported by the executor). */
    public Object getStatus() {
        return status;
    }

    public void setStatus(Object status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    /** Where the carrier is on the device when the executor reports (e.g. a station). */
    public String getCarrierLoc() {
        return carrierLoc;
    }

    public void setCarrierLoc(String carrierLoc) {
        this.carrierLoc = carrierLoc;
    }

    /** The executor's own job number for this task. */
    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String toString() {
        return new StringBuilder("Instruction[no=").append(no).append(",type=").append(type)
                .append(",carrier=").append(carrier).append(",from=").append(from)
                .append(",to=").append(to).append(",status=").append(status)
                .append(",footprint=").append(Arrays.toString(footprint)).append(']').toString();
    }
}

/*
 * Carries a device's scan notice: the device that scanned, the pallet code it read and the
 * container weight, each held as a String with a plain getter and setter on top of the base
 * request.
 */
package com.ralvolor.wms.jkgl.data;

import com.ralvolor.wcs.sdk.protocol.BaseRequest;

public class NotifyScanCodeRequest extends BaseRequest {

    //设备号
    private String deviceCode;

    //托盘编号
    private String containerCode;

    //容器称重数值
    private String containerWeight;

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getContainerCode() {
        return containerCode;
    }

    public void setContainerCode(String containerCode) {
        this.containerCode = containerCode;
    }

    public String getContainerWeight() {
        return containerWeight;
    }

    /**
     * The weight stays text here, so any parsing into a number is left to whoever reads it.
     */
    public void setContainerWeight(String containerWeight) {
        this.containerWeight = containerWeight;
    }
}

// Stand-in for the ESB client's message header (the ESB SOAP service cannot be had on these machines):
// only the members the WMS calls. Sent and received through Axis by WmsToWmsWebServiceSoapBindingStub.
package com.jtg.webservice.server;

/** The ESB message header: the request time the caller sets, the status ("S" = success) and message of the reply. */
public class EsbInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String requestTime;
    private String returnStatus;
    private String returnMsg;

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public String getReturnStatus() {
        return returnStatus;
    }

    public void setReturnStatus(String returnStatus) {
        this.returnStatus = returnStatus;
    }

    public String getReturnMsg() {
        return returnMsg;
    }

    public void setReturnMsg(String returnMsg) {
        this.returnMsg = returnMsg;
    }
}

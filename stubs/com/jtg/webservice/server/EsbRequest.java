// Stand-in for the ESB client's request body (the ESB SOAP service cannot be had on these machines):
// only the members the WMS calls.
package com.jtg.webservice.server;

/** The ESB request body: the request as JSON text. */
public class EsbRequest implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String requestInfo;

    public String getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(String requestInfo) {
        this.requestInfo = requestInfo;
    }
}

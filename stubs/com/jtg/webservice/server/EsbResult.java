// Stand-in for the ESB client's reply (the ESB SOAP service cannot be had on these machines):
// only the members the WMS calls.
package com.jtg.webservice.server;

/** The ESB reply: its header carries the status and message. */
public class EsbResult implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private EsbInfo esbInfo;

    public EsbInfo getEsbInfo() {
        return esbInfo;
    }

    public void setEsbInfo(EsbInfo esbInfo) {
        this.esbInfo = esbInfo;
    }
}

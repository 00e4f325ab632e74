// Stand-in for the ESB client's service locator (the ESB SOAP service cannot be had on these
// machines): an Axis service that WmsToWmsWebServiceSoapBindingStub calls through.
package com.jtg.webservice.server;

/** The ESB web service as an Axis client service. */
public class WmsToWmsWebServiceSoapBindingQSServiceLocator extends org.apache.axis.client.Service {
    private static final long serialVersionUID = 1L;
}

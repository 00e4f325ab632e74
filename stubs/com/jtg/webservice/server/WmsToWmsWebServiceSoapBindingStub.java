// Stand-in for the ESB client's SOAP binding (the ESB SOAP service cannot be had on these machines):
// only the called members, a SOAP call through Axis to the endpoint the caller gives (sys_config JKUrl;
// the services stand-in answers there).
package com.jtg.webservice.server;

import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/** The ESB operations the WMS calls, as SOAP requests (document/literal, wrapped) with HTTP basic sign-in. */
public class WmsToWmsWebServiceSoapBindingStub extends org.apache.axis.client.Stub {
    /** the namespace of the service's messages and types */
    public static final String NS = "http://server.webservice.jtg.com";

    public WmsToWmsWebServiceSoapBindingStub(URL endpoint, javax.xml.rpc.Service service) {
        this.service = service == null ? new org.apache.axis.client.Service() : service;
        this.cachedEndpoint = endpoint;
    }

    /** Sends the request to the ESB; the reply's header carries its status. */
    public EsbResult replyPostingReverse(EsbInfo esbInfo, EsbRequest esbRequest) throws java.rmi.RemoteException {
        try {
            Call call = (Call) service.createCall();
            call.setTargetEndpointAddress(cachedEndpoint);
            call.setUsername(getUsername());
            call.setPassword(getPassword());
            call.setOperationStyle(Style.WRAPPED);
            call.setOperationUse(Use.LITERAL);
            call.setOperationName(new QName(NS, "replyPostingReverse"));
            call.setSOAPActionURI("");
            register(call, "EsbInfo", EsbInfo.class);
            register(call, "EsbRequest", EsbRequest.class);
            QName result = register(call, "EsbResult", EsbResult.class);
            call.addParameter(new QName(NS, "esbInfo"), new QName(NS, "EsbInfo"), EsbInfo.class, javax.xml.rpc.ParameterMode.IN);
            call.addParameter(new QName(NS, "esbRequest"), new QName(NS, "EsbRequest"), EsbRequest.class, javax.xml.rpc.ParameterMode.IN);
            call.setReturnType(result, EsbResult.class);
            call.setReturnQName(new QName(NS, "replyPostingReverseReturn"));
            return (EsbResult) call.invoke(new Object[]{esbInfo, esbRequest});
        } catch (javax.xml.rpc.ServiceException e) {
            throw new java.rmi.RemoteException(e.getMessage(), e);
        }
    }

    private static QName register(Call call, String type, Class<?> bean) {
        QName q = new QName(NS, type);
        call.registerTypeMapping(bean, q, new BeanSerializerFactory(bean, q), new BeanDeserializerFactory(bean, q));
        return q;
    }
}

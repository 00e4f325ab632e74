package com.ralvolor.wms.stock.baserequest;

/**
 * Base of this package's WCS task requests. It is a WCS SDK request, so a request built here is
 * sent the way the SDK sends its own: as the JSON object of its bean properties (toJson).
 */
public class BaseRequest extends com.ralvolor.wcs.sdk.protocol.BaseRequest {
    private static final long serialVersionUID = 1L;
}

package com.ralvolor.wms.stock.baserequest;

/**
 * Base of this package's WCS replies: the SDK reply (code 0 = success, message = why not), so a
 * JSON reply of the WCS reads into it.
 */
public class BaseResponse extends com.ralvolor.wcs.sdk.protocol.BaseResponse {
    private static final long serialVersionUID = 1L;
}

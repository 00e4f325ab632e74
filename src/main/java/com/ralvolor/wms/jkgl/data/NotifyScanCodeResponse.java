/*
 * Reply to a scan notice; it adds nothing to its base response.
 */
package com.ralvolor.wms.jkgl.data;

import com.ralvolor.wcs.sdk.protocol.BaseResponse;

public class NotifyScanCodeResponse extends BaseResponse {
}

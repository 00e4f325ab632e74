/*
 * Reply to a task publish request, adding nothing to its base response.
 */
package com.ralvolor.wms.stock.baserequest;

public class TaskPublishResponse extends BaseResponse {
}

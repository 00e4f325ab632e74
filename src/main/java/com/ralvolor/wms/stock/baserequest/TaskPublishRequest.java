/*
 * Request that publishes a task, using the task base request's fields unchanged.
 */
package com.ralvolor.wms.stock.baserequest;

public class TaskPublishRequest extends WcsTaskBaseRequest {
}

// Stand-in for the WCS client SDK (com.ralvolor.wcs.sdk), which no registry serves.
package com.ralvolor.wcs.sdk.protocol;

/** The WCS's answer to a TaskCancelRequest: no message when the task was dropped. */
public class TaskCancelResponse extends BaseResponse {
    private static final long serialVersionUID = 1L;
}

// Stand-in for the WCS client SDK (com.ralvolor.wcs.sdk), which no registry serves.
package com.ralvolor.wcs.sdk.protocol;

/** The WCS's answer to a TaskPublishRequest: code 0 when it took the task. */
public class TaskPublishResponse extends BaseResponse {
    private static final long serialVersionUID = 1L;
}

// Stand-in for the WCS client SDK (com.ralvolor.wcs.sdk), which no registry serves.
package com.ralvolor.wcs.sdk.protocol;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * A request of the WCS protocol. It goes over the wire as the JSON object of its bean properties
 * (property names as the getters give them, e.g. task_code).
 */
public class BaseRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The JSON text sent to the WCS. */
    public String toJson() {
        return JSON.toJSONString(this);
    }
}

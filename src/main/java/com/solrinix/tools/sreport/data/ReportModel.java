package com.solrinix.tools.sreport.data;

import java.io.Serializable;
import java.util.List;

/**
 * A stored report layout: page set-up and body font size, from the list
 * {ReportPageConfig or null, Integer body font size or null} (see server RMAccesser).
 */
public class ReportModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final ReportPageConfig pageConfig;
    private final Integer bodyFontSize;

    public ReportModel(List data) {
        pageConfig = (ReportPageConfig) data.get(0);
        bodyFontSize = (Integer) data.get(1);
    }

    public ReportPageConfig getPageConfig() {
        return pageConfig;
    }

    public Integer getBodyFontSize() {
        return bodyFontSize;
    }
}

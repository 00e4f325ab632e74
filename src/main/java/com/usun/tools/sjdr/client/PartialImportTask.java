package com.usun.tools.sjdr.client;

import com.usun.tools.sjdr.data.ErrLineInfo;

import java.util.List;

/** The screen that stores what a DataImportPane reads. */
public interface PartialImportTask {
    void notifyImportBegin(int cntRowsToImport);

    /**
     * @param tableFields the field of each value of a row
     * @param data rows, each a String[] aligned with tableFields
     * @param ignoreError store the good rows even when some are rejected
     * @return the rejected rows (empty when none)
     */
    ErrLineInfo[] startImportData(String[] tableFields, List data, boolean ignoreError);

    void notifyImportEnd(boolean ok, int realRowsCountImported);
}

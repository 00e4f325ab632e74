package com.solrinix.tools.tm.print;

import com.solrinix.tools.tm.data.TicketModel;

/** Told by PrintPreview when a ticket was printed. */
public interface PrintJobExecutedOkCallback {
    void printOk(TicketModel tm);
}

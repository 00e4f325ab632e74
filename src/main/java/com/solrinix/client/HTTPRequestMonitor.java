package com.solrinix.client;

/**
 * Progress callbacks of a request that carries an {@link HTTPRequest}.
 */
public interface HTTPRequestMonitor {
    /** cntBytes of the request body have been sent so far. */
    void notifyOutputBytes(int cntBytes);

    /** The request body has been sent completely. */
    void notifyOutputEnd();

    /** The server sent one object before its final answer (a total size, then byte[] chunks). */
    void notifyInputOneObject(Object objectBeforeEndFromServer);

    /** The final answer arrived (also called on failure). */
    void notifyEndRequest(ObjectFromServlet ofs);
}

package com.solrinix.tools.tm;

import com.solrinix.design.data.PageData;

import java.util.Vector;

/** Where the ticket designer lists, opens, saves and deletes ticket models. */
public interface ModelAccess {
    /** Names of the stored models, or null on failure (see getErrorMessage). */
    Vector openTicketModelNames();

    /** The model as {PageData, Vector of object maps} (see TicketModel), or null on failure. */
    Vector openTicketModel(String modelName);

    boolean saveTicketModel(String modelName, Vector vodList, PageData pageData);

    boolean deleteTicketModel(String modelName);

    /** Message of the last failed call. */
    String getErrorMessage();
}

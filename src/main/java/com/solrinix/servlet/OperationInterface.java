package com.solrinix.servlet;

/**
 * A server manager: answers the requests of one catalog.
 */
public interface OperationInterface {
    /**
     * @param opr  operation code of the request
     * @param arg  the argument the client sent
     * @param user name of the logged-in user that sent it (may be null)
     * @return the value sent back to the client
     */
    Object manageOperation(int opr, Object arg, Object user) throws Exception;
}

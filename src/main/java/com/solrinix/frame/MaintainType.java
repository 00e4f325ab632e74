package com.solrinix.frame;

/**
 * Marker of server managers that maintain rows by a type code (add, modify, delete, ...) passed
 * as the first element of the request arguments.
 */
public interface MaintainType {
}

package com.solrinix.frame.client;

/**
 * A screen (usually a tab of a bigger screen) that loads its rows on demand.
 */
public interface DataLoader {
    /** Loads the data; arg is screen specific (a filter, a key value or null). */
    void loadData(Object arg);
}

package com.solrinix.swing.query;

import java.util.EventListener;

/** Receives the QueryEvent of a QueryPane or QueryDialog. */
public interface QueryListener extends EventListener {
    void query(QueryEvent e);
}

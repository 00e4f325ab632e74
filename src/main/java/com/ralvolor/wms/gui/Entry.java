package com.ralvolor.wms.gui;

import java.util.AbstractMap;

/**
 * Key/value pair returned by ArrayEntrySet's iterator (a copy; setValue does not write back).
 */
class Entry extends AbstractMap.SimpleEntry {
    private static final long serialVersionUID = 1L;

    Entry(Object key, Object value) {
        super(key, value);
    }
}

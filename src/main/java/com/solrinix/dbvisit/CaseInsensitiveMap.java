/*
 * Keeps a side index from each lower-cased String key to the spelling first stored. Lookups, puts
 * and removes consult it, so "CPBH" and "cpbh" reach one entry of the underlying LinkedHashMap.
 * Keys that are not Strings pass through unfolded.
 */
package com.solrinix.dbvisit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map whose String keys match regardless of case (column names); it keeps the insertion order
 * and the case of the key first put.
 */
public class CaseInsensitiveMap extends LinkedHashMap<Object, Object> {
    private static final long serialVersionUID = 1L;

    /** lower-case key → key as stored */
    private final HashMap<Object, Object> keys;

    public CaseInsensitiveMap() {
        this(16);
    }

    public CaseInsensitiveMap(int initialCapacity) {
        super(initialCapacity);
        keys = new HashMap<Object, Object>(initialCapacity);
    }

    private static Object fold(Object key) {
        return key instanceof String ? ((String) key).toLowerCase() : key;
    }

    /**
     * After put("CPBH",1), get("cpbh") folds to "cpbh", finds "CPBH" and reads that entry. An
     * unrecorded key falls back to itself.
     */
    private Object stored(Object key) {
        Object k = keys.get(fold(key));
        return k != null ? k : key;
    }

    public Object get(Object key) {
        return super.get(stored(key));
    }

    public boolean containsKey(Object key) {
        return super.containsKey(stored(key));
    }

    public Object put(Object key, Object value) {
        Object k = keys.get(fold(key));
        // Only the first put records a spelling. put("Cpmc",x) then put("CPMC",y) leaves the key
        // "Cpmc" mapped to y.
        if (k == null) {
            keys.put(fold(key), key);
            k = key;
        }
        return super.put(k, value);
    }

    public void putAll(Map<?, ?> m) {
        for (Map.Entry<?, ?> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    public Object remove(Object key) {
        Object k = keys.remove(fold(key));
        // With no recorded spelling, nothing is removed and the result is null.
        return k == null ? null : super.remove(k);
    }

    public void clear() {
        // Both maps are cleared together so the index never points at a missing entry.
        keys.clear();
        super.clear();
    }
}

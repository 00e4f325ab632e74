/*
 * Exposes an ArrayMap's flat key/value array as a set of entries for AbstractMap's methods; the
 * iterator reads the map's fields directly, stepping two slots per entry.
 */
package com.ralvolor.wms.gui;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

class ArrayEntrySet extends AbstractSet {

    private final ArrayMap map;

    ArrayEntrySet(ArrayMap map) {
        this.map = map;
    }

    /**
     * Counts pairs, from map.size(); the iterator uses the raw slot count instead.
     */
    public int size() {
        return map.size();
    }

    public Iterator iterator() {
        return new EntryLtr();
    }

    class EntryLtr implements Iterator {

        int index = 0;

        public boolean hasNext() {
            if (index < map.size) {
                return true;
            }
            return false;
        }

        public Object next() {
            if (index < map.size) {
                index += 2;
                return new Entry(map.keyPairArray[index - 2],
                        map.keyPairArray[index - 1]);//返回Map.Entry对象
            }
            throw new NoSuchElementException();
        }

        //remove执行效率较低
        public void remove() {
            if (index == 0) {
                return;
            }
            // Drops the last returned pair and shifts later slots left; with 6 slots and index 4,
            // slots 4–5 move to 2–3 and index falls to 2.
            map.keyPairArray[index - 2] = null;
            map.keyPairArray[index - 1] = null;
            if (index < map.size){
                System.arraycopy(map.keyPairArray, index, map.keyPairArray, index -2,
                        map.size - index);//必需部分不为空
            }
            map.size -= 2;
            index -= 2;
        }
    }
}

/*
 * Small map that keeps keys and values alternately in one array, each key at an even slot with its
 * value next, in insertion order. It holds at most five pairs and drops the oldest when a new key
 * arrives at capacity. Lookups scan linearly, and ArrayEntrySet reads and edits the array and slot
 * count directly.
 */
package com.ralvolor.wms.gui;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

class ArrayMap extends AbstractMap {

    /** 值对数组 */
    Object[] keyPairArray;
    /** 实际存贮元素的数量 */
    int size;
    /** 预设的最大容量 */
    private final int maxSize;

    ArrayMap() {
        size = 0; //当前存贮键对总数（即实际存贮键、值即单个元素个数和)
        maxSize = 10;
        keyPairArray = new Object[2]; //初始化容量为一对（即值数组的成员为2）
    }

    public Object get(Object key) {
        int i = indexOf(key);
        // put rejects null values, so null here means the key is absent.
        return i >= 0 ? keyPairArray[i + 1] : null;
    }

    //查询元素的键，返回负数表示不存在
    public int indexOf(Object key) {
        int keyIndex = -1;
        Object[] keypairs = keyPairArray;
        // Checks only even slots below the used count; a null key matches a stored null key.
        for (int i = 0; i < size; i += 2) {
            Object o = keypairs[i];
            if (key == null && o == null) {
                keyIndex = i;
                break;
            } else if (key != null && key.equals(o)) {
                keyIndex = i;
                break;
            }
        }
        return keyIndex;
    }

    public Object put(Object key, Object value) {
        if (value == null) {
            throw new NullPointerException("value can't be null");
        }
        Object[] keypairs = keyPairArray;
        int keyIndex = indexOf(key);
        if (keyIndex >= 0) {
            Object result = keypairs[keyIndex + 1];
            keypairs[keyIndex + 1] = value;
            return result;
        }
        //当前已存储大小
        int usedSize = size;
        //新的存储大小
        int newSize = size + 2;
        //若存储超过旧数组容量
        if (newSize > keypairs.length) {
            //最早存贮的那对元素被移出
            if (newSize > maxSize) {
                // At ten slots, slots 2–9 move to 0–7, dropping the oldest pair, and the new pair
                // fills slots 8–9.
                newSize = usedSize;
                System.arraycopy(keypairs, 2, keypairs, 0, newSize - 2);
            } else if (newSize > keypairs.length) {
                // The array grows by exactly one pair per insertion.
                keypairs = new Object[newSize];
                System.arraycopy(keyPairArray, 0, keypairs, 0, usedSize);
                keyPairArray = keypairs;
            }
        }

        keypairs[newSize - 2] = key;
        keypairs[newSize - 1] = value;
        size = newSize;//更新存贮对数量
        return null;
    }

    public int size() {
        // size counts slots, so halving it gives pairs.
        return size >> 1;
    }

    public Set entrySet() {
        return Collections.unmodifiableSet(new ArrayEntrySet(this));
    }
}

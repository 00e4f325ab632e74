/*
 * Describes one sortable column by display name and field index, together with its sort direction.
 * OrderPane lists these and builds its clause from them, and equality by column name lets the list
 * model find an item again.
 */
package com.ralvolor.wms.gui;

import java.io.Serializable;

public final class OrderItem implements Serializable {
    public final static String ORDER_TYPE_DESC = " DESC";
    public final static String ORDER_TYPE_ASC = "";
    private final String columnName;

    /**
     * Null means the column is not sorted, "" means ascending and " DESC" means descending.
     */
    private String orderSequence = null;
    private final int fieldIndex;

    public OrderItem(String columnName, int fieldIndex) {
        this.columnName = columnName;
        this.fieldIndex = fieldIndex;
    }

    /**
     * Any other non-empty value, for example "ASC", is turned into "" (ascending).
     */
    public void setOrderSequence(String value) {
        if (value == null || value.length() == 0 || ORDER_TYPE_DESC.equals(value)) {
            orderSequence = value;
        } else {
            orderSequence = ORDER_TYPE_ASC;
        }
    }

    public String getOrderSequence() {
        return orderSequence;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public String toString() {
        return columnName;
    }

    /**
     * Compares column names only, so two items with different field indexes but the same name
     * count as equal.
     */
    public boolean equals(Object other) {
        if (other instanceof OrderItem &&
                ((OrderItem) other).columnName.equals(columnName)) {
            return true;
        } else {
            return false;
        }
    }
}

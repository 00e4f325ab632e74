package com.solrinix.swing;

import java.io.Serializable;
import java.util.List;

/** An id/name pair; combos, lists and tables show the name. */
public class ComboItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object id;
    private final Object name;

    public ComboItem(Object id, Object name) {
        this.id = id;
        this.name = name;
    }

    /** A result row: column 0 is the id, column 1 (or 0 when alone) the name. */
    public ComboItem(List row) {
        this(row.get(0), row.size() > 1 ? row.get(1) : row.get(0));
    }

    public Object getId() {
        return id;
    }

    public Object getName() {
        return name;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ComboItem))
            return false;
        Object other = ((ComboItem) o).id;
        return id == null ? other == null : id.equals(other);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String toString() {
        return name == null ? "" : name.toString();
    }
}

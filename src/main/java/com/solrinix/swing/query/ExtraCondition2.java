package com.solrinix.swing.query;

/**
 * Lets a QueryItem build its own SQL condition from the entered value instead of the standard
 * "field operator value" form.
 */
public interface ExtraCondition2 {
    /** @return true when {@link #getExtra(String, String)} (with the field) is to be used. */
    boolean containsField();

    /** The condition built from the value alone; null or empty gives no condition. */
    String getExtra(String value);

    /** The condition built from the field and the value; null or empty gives no condition. */
    String getExtra(String field, String value);

    /** A readable description of the condition (for report headers). */
    String getFilterDiscription(String field, String value);
}

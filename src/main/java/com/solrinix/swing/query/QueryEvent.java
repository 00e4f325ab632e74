package com.solrinix.swing.query;

/**
 * A query request: the SQL WHERE condition (without "WHERE") built by a QueryPane, plus the
 * pane it came from (may be null).
 */
public class QueryEvent {
    private final Object source;
    private String filter;
    private final boolean userQuery;

    public QueryEvent(String filter) {
        this(null, filter, false);
    }

    /**
     * @param source the QueryPane (or null)
     * @param filter the condition, null or "" for none
     * @param userQuery true when the user asked for it from the query form
     */
    public QueryEvent(Object source, String filter, boolean userQuery) {
        this.source = source;
        this.filter = filter == null ? "" : filter;
        this.userQuery = userQuery;
    }

    public Object getSource() {
        return source;
    }

    /** @return the condition, "" when there is none (never null) */
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter == null ? "" : filter;
    }

    /** ANDs one more condition to the filter; null or blank is ignored. */
    public void appendFilter(String condition) {
        filter = QueryPane.and(filter, condition);
    }

    public boolean isUserQuery() {
        return userQuery;
    }

    public String toString() {
        return filter;
    }
}

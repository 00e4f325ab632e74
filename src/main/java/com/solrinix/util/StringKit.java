package com.solrinix.util;

import java.math.BigDecimal;

/** String and number helpers. */
public final class StringKit {
    /** The zero returned for empty or invalid numbers; callers may test it with ==. */
    public static final BigDecimal ZERO = new BigDecimal(0);

    private StringKit() {
    }

    /** @return the value as a BigDecimal; {@link #ZERO} for null, blank or not a number */
    public static BigDecimal bigDecimalValue(Object value) {
        if (value == null)
            return ZERO;
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        String s = value.toString().trim();
        if (s.length() == 0)
            return ZERO;
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException ex) {
            return ZERO;
        }
    }

    /**
     * Finds the next number in s, searching from index[0].
     *
     * @param index in: where to start; out: the end (exclusive) of the number found, or
     *            s.length() when there is none
     * @param decimal whether a decimal point may be part of the number
     * @return the start of the number; when none is found it is not less than index[0]
     */
    public static int searchNumberStr(String s, int[] index, boolean decimal) {
        int n = s.length();
        int i = Math.max(0, index[0]);
        while (i < n && !Character.isDigit(s.charAt(i)))
            i++;
        if (i >= n) {
            index[0] = n;
            return n;
        }
        int start = i;
        if (decimal && start > 0 && s.charAt(start - 1) == '.' && (start < 2 || !Character.isDigit(s.charAt(start - 2))))
            start--;
        boolean point = start < i;
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                i++;
            } else if (decimal && c == '.' && !point && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
                point = true;
                i++;
            } else {
                break;
            }
        }
        index[0] = i;
        return start;
    }

    /**
     * Pads s with c up to size characters.
     *
     * @param left true: c is put before s; false: after
     */
    public static String paddingChar(String s, int size, char c, boolean left) {
        if (s == null)
            s = "";
        if (s.length() >= size)
            return s;
        StringBuilder sb = new StringBuilder(size);
        if (!left)
            sb.append(s);
        for (int i = s.length(); i < size; i++)
            sb.append(c);
        if (left)
            sb.append(s);
        return sb.toString();
    }

    /** Compares as numbers when both are numbers, else as strings (null first). */
    public static int compareStringNumber(String a, String b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (!notNumber(a) && !notNumber(b))
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
        return a.compareTo(b);
    }

    /** @return true when s is null, blank or not a plain decimal number */
    public static boolean notNumber(String s) {
        if (s == null || s.trim().length() == 0)
            return true;
        try {
            new BigDecimal(s.trim());
            return false;
        } catch (NumberFormatException ex) {
            return true;
        }
    }
}

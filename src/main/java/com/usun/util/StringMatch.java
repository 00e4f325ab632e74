package com.usun.util;

/** Wildcard matching of strings. */
public final class StringMatch {
    private StringMatch() {
    }

    /**
     * Whether the whole text matches the pattern, where '*' stands for any run of characters
     * (also none) and '?' for exactly one character.
     *
     * @param ignoreCase whether upper and lower case are the same
     */
    public static boolean matchingString(char[] text, char[] pattern, boolean ignoreCase) {
        int t = 0, p = 0, star = -1, mark = 0;
        while (t < text.length) {
            if (p < pattern.length && pattern[p] != '*' && (pattern[p] == '?' || same(text[t], pattern[p], ignoreCase))) {
                t++;
                p++;
            } else if (p < pattern.length && pattern[p] == '*') {
                star = p++;
                mark = t;
            } else if (star >= 0) {
                p = star + 1;
                t = ++mark;
            } else {
                return false;
            }
        }
        while (p < pattern.length && pattern[p] == '*')
            p++;
        return p == pattern.length;
    }

    private static boolean same(char a, char b, boolean ignoreCase) {
        return a == b || ignoreCase && Character.toLowerCase(a) == Character.toLowerCase(b);
    }
}

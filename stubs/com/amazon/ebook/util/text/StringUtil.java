package com.amazon.ebook.util.text;

/** Stand-in for the ebook text utilities' string helpers. */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

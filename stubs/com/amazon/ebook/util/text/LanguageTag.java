package com.amazon.ebook.util.text;

import java.util.Locale;

/** Stand-in for the ebook text utilities' BCP 47 language tags, handed on to java.util.Locale. */
public final class LanguageTag {

    private LanguageTag() {
    }

    public static Locale toLocale(String tag) {
        return Locale.forLanguageTag(tag);
    }

    /** Drops the last subtag: "en-US" gives "en", and "en" gives "". */
    public static String truncate(String tag) {
        int last = tag.lastIndexOf('-');
        return last < 0 ? "" : tag.substring(0, last);
    }
}

package com.qualabex.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class misc {
    public static boolean isEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Escapes a value for use inside a URL query, e.g. "Stone Pick" gives "Stone+Pick".
     */
    public static String escapeForURL(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

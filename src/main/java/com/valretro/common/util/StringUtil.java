/*
 * Provides a null-safe emptiness test and UTF-8 URL encoding.
 */
package com.valretro.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {

    public static boolean isEmpty(String s) {
        // Both null and "" count as empty, but a string of spaces does not.
        return s == null || s.isEmpty();
    }

    /**
     * UTF-8 URL编码
     */
    public static String urlEncode(String s) {
        try {
            // Uses form encoding. For example, "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only satisfies the checked
            // exception.
            throw new RuntimeException(e);
        }
    }
}

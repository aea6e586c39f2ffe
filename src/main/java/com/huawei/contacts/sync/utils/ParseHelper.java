/*
 * Parses longs and URI query parameters, turning their exceptions into a logged fallback.
 */
package com.huawei.contacts.sync.utils;

import android.net.Uri;

public class ParseHelper {
    /**
     * Null text or non-numeric text such as "12a" returns defaultValue.
     */
    public static long parseLong(String text, long defaultValue) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            HwLog.e("ParseHelper", "[parseLong] NumberFormat error");
            return defaultValue;
        }
    }

    /**
     * Returns null for a null argument, a missing key, or an opaque URI such as "mailto:x", on
     * which getQueryParameter throws.
     */
    public static String getSafeQueryParameter(Uri uri, String key) {
        if (uri == null || key == null) {
            return null;
        }
        try {
            return uri.getQueryParameter(key);
        } catch (UnsupportedOperationException e) {
            HwLog.e("ParseHelper", "getSafeQueryParameter failed due to this isn't a hierarchical URI.");
            return null;
        }
    }
}

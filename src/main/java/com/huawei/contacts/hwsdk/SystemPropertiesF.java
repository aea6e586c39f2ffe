/*
 * Thin static wrappers that read system properties through SystemPropertiesEx, plus one flag
 * computed once, at class load, from the build characteristics.
 */
package com.huawei.contacts.hwsdk;

import com.huawei.android.os.SystemPropertiesEx;

public class SystemPropertiesF {
    /**
     * True only when the property equals "watch" exactly; an unset property falls back to
     * "default" and gives false.
     */
    public static final boolean IS_WATCH_DEVICE
            = "watch".equals(get("ro.build.characteristics", "default"));

    public static String get(String key, String def) {
        return SystemPropertiesEx.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemPropertiesEx.getBoolean(key, def);
    }
}

/*
 * Stand-in for the platform's SystemPropertiesEx (device system properties). On this host the
 * "system properties" are the JVM's own, so a run picks its role with -Dro.build.characteristics=watch.
 */
package com.huawei.android.os;

public class SystemPropertiesEx {
    public static String get(String key, String def) {
        return System.getProperty(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        String value = System.getProperty(key);
        return value == null || value.isEmpty() ? def : "true".equals(value) || "1".equals(value);
    }
}

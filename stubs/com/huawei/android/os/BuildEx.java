/*
 * Stand-in for the platform's BuildEx: the EMUI API level, read from the property the device sets
 * (0 when absent, as on a plain Android host).
 */
package com.huawei.android.os;

public class BuildEx {
    public static class VERSION {
        public static final int EMUI_SDK_INT =
                Integer.parseInt(SystemPropertiesEx.get("ro.build.hw_emui_api_level", "0"));
    }
}

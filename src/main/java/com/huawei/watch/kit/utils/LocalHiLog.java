/*
 * Thin logging wrapper over HiLog. Each level method checks HiLog.isLoggable for its level, using
 * the same domain and tag as HI_LOG_LABEL. It skips the call when the component or format is null
 * or empty, and otherwise logs the format prefixed with the component.
 */
package com.huawei.watch.kit.utils;

import android.text.TextUtils;

import com.huawei.android.app.HiLog;
import com.huawei.android.app.HiLogLabel;

/**
 * HiLog日志打印类
 */
public class LocalHiLog {
    private static final HiLogLabel HI_LOG_LABEL = new HiLogLabel(0, 218118657, "HwWatchKit/20000306");

    public static <T> void debug(String component, String format, T... args) {
        if (HiLog.isLoggable(218118657, "HwWatchKit/20000306", 3)
                && !TextUtils.isEmpty(component) && !TextUtils.isEmpty(format)) {
            // The component is joined into the format string. For example, component "Sync" with
            // format "count=%d" is logged with format "Sync:count=%d", and HiLog fills in the
            // args.
            HiLog.debug(HI_LOG_LABEL, component + ":" + format, args);
        }
    }

    public static <T> void info(String component, String format, T... args) {
        if (HiLog.isLoggable(218118657, "HwWatchKit/20000306", 4)
                && !TextUtils.isEmpty(component) && !TextUtils.isEmpty(format)) {
            HiLog.info(HI_LOG_LABEL, component + ":" + format, args);
        }
    }

    public static <T> void warn(String component, String format, T... args) {
        if (HiLog.isLoggable(218118657, "HwWatchKit/20000306", 5)
                && !TextUtils.isEmpty(component) && !TextUtils.isEmpty(format)) {
            HiLog.warn(HI_LOG_LABEL, component + ":" + format, args);
        }
    }

    public static <T> void error(String component, String format, T... args) {
        if (HiLog.isLoggable(218118657, "HwWatchKit/20000306", 6)
                && !TextUtils.isEmpty(component) && !TextUtils.isEmpty(format)) {
            HiLog.error(HI_LOG_LABEL, component + ":" + format, args);
        }
    }
}

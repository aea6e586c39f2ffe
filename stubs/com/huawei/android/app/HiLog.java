/*
 * Stand-in for the platform's HiLog logger: it hands each line on to android.util.Log under the
 * label's tag, with the HiLog privacy markers ("%{public}d") read as plain format specifiers.
 */
package com.huawei.android.app;

import android.util.Log;

import java.util.Locale;

public class HiLog {
    public static boolean isLoggable(int domain, String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static int debug(HiLogLabel label, String format, Object... args) {
        return Log.d(label.tag, format(format, args));
    }

    public static int info(HiLogLabel label, String format, Object... args) {
        return Log.i(label.tag, format(format, args));
    }

    public static int warn(HiLogLabel label, String format, Object... args) {
        return Log.w(label.tag, format(format, args));
    }

    public static int error(HiLogLabel label, String format, Object... args) {
        return Log.e(label.tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        String plain = format.replace("%{public}", "%").replace("%{private}", "%");
        return args == null || args.length == 0 ? plain : String.format(Locale.ROOT, plain, args);
    }
}

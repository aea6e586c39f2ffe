package com.huawei.distributed.data.utils.log;

import android.util.Log;

/**
 * log of the kv store client; every tag gets the client's prefix
 */
public class RSLog {
    private static final String PREFIX = "DistributedData_";

    private RSLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }
}

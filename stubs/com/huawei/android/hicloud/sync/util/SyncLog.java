/*
 * Stand-in for the cloud sync SDK's logger: it hands on to the platform log.
 */
package com.huawei.android.hicloud.sync.util;

import android.util.Log;

public class SyncLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

/*
 * Keeps a sync status flag and a result code in static fields that setters write and getters read,
 * with no synchronization. It also reads the last sync time from SyncHelper's shared preferences.
 * The result code is -1 until setResultCode is called.
 */
package com.huawei.contacts.sync.utils;

import android.content.Context;
import android.text.format.DateFormat;

public class ConsistencyServiceHelper {
    private static boolean sIsSyncStatus = false;
    private static int defaultValue = 0;
    private static int sResultCode = -1;

    public static void setSyncStatus(boolean isSyncStatus) {
        sIsSyncStatus = isSyncStatus;
    }

    public static void setResultCode(int code) {
        sResultCode = code;
    }

    /**
     * Reads last_sync_time twice, once to log it formatted as a date and once to return it. It
     * gives 0 when the key is absent.
     */
    public static long getSyncLastTime(Context context) {
        HwLog.i("ConsistencyServiceHelper", "getSyncLastTime:" +
                DateFormat.format("yyyy-MM-dd hh:mm:ss", (SyncHelper.getSharePreference(context)
                        .getLong("last_sync_time", defaultValue))));
        return SyncHelper.getSharePreference(context).getLong("last_sync_time",
                defaultValue);
    }

    public static int getResultCode() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i("ConsistencyServiceHelper", "getResultCode: " + sResultCode);
        }
        return sResultCode;
    }

    public static boolean getSyncStatus() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i("ConsistencyServiceHelper", "setSyncStatus: " + sIsSyncStatus);
        }
        return sIsSyncStatus;
    }
}

package com.huawei.distributed.data.utils;

/**
 * helpers of the kv store client
 */
public class Utils {
    private static final int SHOWN_CHARS = 4;

    private Utils() {
    }

    /**
     * Masks a device id for logs: only its first and last four characters are shown.
     */
    public static String interceptDeviceId(String deviceId) {
        if (deviceId == null || deviceId.length() <= SHOWN_CHARS * 2) {
            return "******";
        }
        return deviceId.substring(0, SHOWN_CHARS) + "******" + deviceId.substring(deviceId.length() - SHOWN_CHARS);
    }
}

package com.huawei.distributed.data.kvstore.common;

/**
 * status of a device; the number that crosses the binder is the ordinal
 */
public enum DeviceStatus {
    ONLINE,
    OFFLINE;

    /**
     * @param status number from the binder
     * @return its status, or null for an unknown number
     */
    public static DeviceStatus get(int status) {
        return status >= 0 && status < values().length ? values()[status] : null;
    }
}

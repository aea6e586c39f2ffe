package com.huawei.distributed.data.kvstore.common;

/**
 * sync mode; getValue() is the number that crosses the binder
 */
public enum SyncMode {
    /**
     * send the local changes to the devices, then take theirs
     */
    PUSH_PULL(2);

    private int value;

    SyncMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

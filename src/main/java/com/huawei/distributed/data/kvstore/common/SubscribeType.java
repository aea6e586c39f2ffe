package com.huawei.distributed.data.kvstore.common;

/**
 * which changes an observer is told of; getType() is the number that crosses the binder
 */
public enum SubscribeType {
    /**
     * changes that arrive from other devices
     */
    SUBSCRIBE_TYPE_REMOTE(1);

    private int type;

    SubscribeType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}

package com.huawei.distributed.data.kvstore.common;

/**
 * which devices a device query returns; getStrategy() is the number that crosses the binder
 */
public enum DeviceFilterStrategy {
    NO_FILTER(0);

    private int strategy;

    DeviceFilterStrategy(int strategy) {
        this.strategy = strategy;
    }

    public int getStrategy() {
        return strategy;
    }
}

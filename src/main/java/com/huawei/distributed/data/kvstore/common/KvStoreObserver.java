package com.huawei.distributed.data.kvstore.common;

/**
 * subscribe observer
 */
public interface KvStoreObserver {
    /**
     * KvStore data change callback to notify caller
     *
     * @param notification change notification
     */
    default void onChange(ChangeNotification notification) {
    }
}

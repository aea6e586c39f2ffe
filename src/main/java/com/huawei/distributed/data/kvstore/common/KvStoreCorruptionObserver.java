package com.huawei.distributed.data.kvstore.common;

/**
 * Kv Store corruption Observer
 */
public interface KvStoreCorruptionObserver {
    /**
     * onKvStoreCorruption callback
     *
     * @param kvStoreName db name
     */
    void onKvStoreCorruption(String kvStoreName);
}

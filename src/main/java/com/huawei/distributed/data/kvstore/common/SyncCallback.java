package com.huawei.distributed.data.kvstore.common;

import java.util.Map;

/**
 * told when a sync has finished
 */
public interface SyncCallback {
    /**
     * @param results error code number per device id
     */
    void syncCompleted(Map<String, Integer> results);
}

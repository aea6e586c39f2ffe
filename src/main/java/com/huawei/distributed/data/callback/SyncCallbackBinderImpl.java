/*
 * Wraps a SyncCallback so it can receive sync results across processes, forwarding each result map
 * unchanged.
 */
package com.huawei.distributed.data.callback;

import com.huawei.distributed.data.kvstore.common.SyncCallback;

import java.util.Map;

/**
 * 用于跨进程数据同步回调
 */
public class SyncCallbackBinderImpl extends ISyncCallbackBinder.Stub {
    /**
     * May be null, in which case syncCompleted does nothing.
     */
    private SyncCallback callback;

    /**
     * SyncCallbackBinderImpl的构造函数
     *
     * @param callback 回调
     */
    public SyncCallbackBinderImpl(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * 同步结果触发回调
     *
     * @param syncResult 同步结果
     */
    @Override
    public void syncCompleted(Map syncResult) {
        if (callback != null) {
            callback.syncCompleted(syncResult);
        }
    }
}

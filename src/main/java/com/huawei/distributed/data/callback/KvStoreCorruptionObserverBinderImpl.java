/*
 * Passes an incoming binder notification that a key-value store is corrupt on to a
 * KvStoreCorruptionObserver, logging the store id first. A null observer makes the call do
 * nothing. The inherited Stub checks the interface token before this runs.
 */
package com.huawei.distributed.data.callback;

import com.huawei.distributed.data.kvstore.common.KvStoreCorruptionObserver;
import com.huawei.distributed.data.utils.log.RSLog;

public class KvStoreCorruptionObserverBinderImpl extends IKvStoreCorruptionObserverBinder.Stub {
    private KvStoreCorruptionObserver kvStoreCorruptionObserver;

    public KvStoreCorruptionObserverBinderImpl(KvStoreCorruptionObserver kvStoreCorruptionObserver) {
        this.kvStoreCorruptionObserver = kvStoreCorruptionObserver;
    }

    @Override
    public void onKvStoreCorruption(String storeId) {
        if (kvStoreCorruptionObserver != null) {
            RSLog.d("KvStoreCorruptionObserverBinderImpl", "onKvStoreCorruption storeId: " + storeId);
            kvStoreCorruptionObserver.onKvStoreCorruption(storeId);
        }
    }
}

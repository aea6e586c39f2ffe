package com.huawei.distributed.data.kvstore.common;

import com.huawei.distributed.data.service.DistributedDataService;
import com.huawei.distributed.data.utils.log.RSLog;

/**
 * Creates KvManagers over the binder of the platform's distributed data service.
 */
public class KvManagerFactory {
    private static final String TAG = "KvManagerFactory";

    private static final KvManagerFactory INSTANCE = new KvManagerFactory();

    private KvManagerFactory() {
    }

    public static KvManagerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * create kv manager
     *
     * @param config kv manager config
     * @return a manager over the service binder; a missing service gives a manager whose calls
     *     throw SERVER_UNAVAILABLE
     */
    public KvManager createKvManager(KvManagerConfig config) {
        RSLog.i(TAG, "createKvManager");
        return new KvManagerImpl(DistributedDataService.getInstance());
    }
}

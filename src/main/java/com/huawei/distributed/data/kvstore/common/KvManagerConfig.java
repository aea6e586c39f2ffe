/*
 * Carries the Context given to KvManagerFactory.createKvManager.
 */
package com.huawei.distributed.data.kvstore.common;

import android.content.Context;

/**
 * kv manager config
 */
public class KvManagerConfig {
    private Context context;

    public KvManagerConfig(Context context) {
        this.context = context;
    }
}

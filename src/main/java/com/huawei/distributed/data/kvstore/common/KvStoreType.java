package com.huawei.distributed.data.kvstore.common;

/**
 * kv store type
 */
public enum KvStoreType {
    DEVICE_COLLABORATION,
    SINGLE_VERSION
}

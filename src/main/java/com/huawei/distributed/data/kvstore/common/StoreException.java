package com.huawei.distributed.data.kvstore.common;

/**
 * store exception, thrown where a store reports its own state (its security level)
 */
public class StoreException extends KvStoreException {
    private static final long serialVersionUID = -2830447353462416375L;

    public StoreException(KvStoreErrorCode kvStoreErrorCode, String message) {
        super(kvStoreErrorCode, message);
    }

    public StoreException(KvStoreErrorCode kvStoreErrorCode, Throwable cause) {
        super(kvStoreErrorCode, cause);
    }
}

/*
 * Declares typed reads of a single-version store by key alone, with no device id; the other store
 * calls are inherited from KvStore.
 */
package com.huawei.distributed.data.kvstore.user;

import com.huawei.distributed.data.kvstore.common.Entry;
import com.huawei.distributed.data.kvstore.common.KvStore;
import com.huawei.distributed.data.kvstore.common.KvStoreException;
import com.huawei.distributed.data.kvstore.common.KvStoreResultSet;

import java.util.List;

/**
 * A single-version store: one value per key, whichever device wrote it last.
 */
public interface SingleKvStore extends KvStore {
    boolean getBoolean(String key) throws KvStoreException;

    int getInt(String key) throws KvStoreException;

    float getFloat(String key) throws KvStoreException;

    double getDouble(String key) throws KvStoreException;

    String getString(String key) throws KvStoreException;

    byte[] getByteArray(String key) throws KvStoreException;

    /**
     * Returns in one list every entry whose key starts with keyPrefix; getResultSet covers the
     * same keys through a result set.
     */
    List<Entry> getEntries(String keyPrefix) throws KvStoreException;

    KvStoreResultSet getResultSet(String keyPrefix) throws KvStoreException;
}

/*
 * Declares reads of a device-collaboration store, each naming a device id as well as the key or
 * prefix; the other store calls are inherited from KvStore.
 */
package com.huawei.distributed.data.kvstore.device;

import com.huawei.distributed.data.kvstore.common.Entry;
import com.huawei.distributed.data.kvstore.common.KvStore;
import com.huawei.distributed.data.kvstore.common.KvStoreException;
import com.huawei.distributed.data.kvstore.common.KvStoreResultSet;

import java.util.List;

/**
 * A device-collaboration store: each device keeps its own values, read by device id.
 */
public interface DeviceKvStore extends KvStore {
    boolean getBoolean(String deviceId, String key) throws KvStoreException;

    int getInt(String deviceId, String key) throws KvStoreException;

    float getFloat(String deviceId, String key) throws KvStoreException;

    double getDouble(String deviceId, String key) throws KvStoreException;

    String getString(String deviceId, String key) throws KvStoreException;

    byte[] getByteArray(String deviceId, String key) throws KvStoreException;

    /**
     * Returns in one list the entries of that device whose keys start with dataPrefix;
     * getResultSet covers the same range but returns a result set instead.
     */
    List<Entry> getEntries(String deviceId, String dataPrefix) throws KvStoreException;

    KvStoreResultSet getResultSet(String deviceId, String dataPrefix) throws KvStoreException;
}

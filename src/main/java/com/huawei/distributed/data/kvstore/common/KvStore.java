/*
 * Interface of one opened store, obtained from KvManager.getKvStore and closed through
 * KvManager.closeKvStore. The typed put methods write single keys, while putBatch and deleteBatch
 * write many in one call. A KvStoreResultSet from a read is released with closeResultSet. Every
 * method declares KvStoreException; getSecurityLevel declares its subclass StoreException.
 */
package com.huawei.distributed.data.kvstore.common;

import java.util.List;

/**
 * A kv store of the distributed data service: the calls that single-version and device stores
 * share. Writes go to this device's data; sync exchanges it with other devices.
 */
public interface KvStore {
    String getStoreId() throws KvStoreException;

    void putBoolean(String key, boolean value) throws KvStoreException;

    void putInt(String key, int value) throws KvStoreException;

    void putFloat(String key, float value) throws KvStoreException;

    void putDouble(String key, double value) throws KvStoreException;

    void putString(String key, String value) throws KvStoreException;

    void putByteArray(String key, byte[] value) throws KvStoreException;

    void delete(String key) throws KvStoreException;

    void putBatch(List<Entry> entries) throws KvStoreException;

    void deleteBatch(List<String> keys) throws KvStoreException;

    void closeResultSet(KvStoreResultSet resultSet) throws KvStoreException;

    /**
     * sync takes no callback and syncWithCallback takes one for that call, while
     * registerSyncCallback sets one that unRegisterSyncCallback clears without naming it.
     */
    void sync(List<String> deviceIds, SyncMode mode) throws KvStoreException;

    void syncWithCallback(List<String> deviceIds, SyncMode mode, SyncCallback callback) throws KvStoreException;

    void registerSyncCallback(SyncCallback callback) throws KvStoreException;

    void unRegisterSyncCallback() throws KvStoreException;

    void subscribe(SubscribeType subscribeType, KvStoreObserver observer) throws KvStoreException;

    void unSubscribe(KvStoreObserver observer) throws KvStoreException;

    void removeDeviceData(String deviceId) throws KvStoreException;

    /**
     * Starts a transaction that commit or rollback ends.
     */
    void startTransaction() throws KvStoreException;

    void commit() throws KvStoreException;

    void rollback() throws KvStoreException;

    void enableSync(boolean enabled) throws KvStoreException;

    void setSyncRange(List<String> localLabels, List<String> remoteSupportLabels) throws KvStoreException;

    SecurityLevel getSecurityLevel() throws StoreException;
}

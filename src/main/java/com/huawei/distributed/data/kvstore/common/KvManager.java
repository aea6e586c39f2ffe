/*
 * Interface of the store manager that KvManagerFactory.createKvManager returns; every method
 * declares KvStoreException, which carries the error code of a failed call.
 */
package com.huawei.distributed.data.kvstore.common;

import java.util.List;

/**
 * kvstore manager: opens, closes and deletes the stores of this app and tells of the devices
 */
public interface KvManager {
    <T extends KvStore> T getKvStore(Options options, String storeId) throws KvStoreException;

    /**
     * Takes a store object that getKvStore returned.
     */
    void closeKvStore(KvStore kvStore) throws KvStoreException;

    void deleteKvStore(String storeId) throws KvStoreException;

    List<String> getAllKvStoreId() throws KvStoreException;

    List<DeviceInfo> getConnectedDevicesInfo(DeviceFilterStrategy strategy) throws KvStoreException;

    DeviceInfo getLocalDeviceInfo() throws KvStoreException;

    void registerDeviceChangeCallback(DeviceChangeCallback callback, DeviceFilterStrategy strategy)
        throws KvStoreException;

    void unRegisterDeviceChangeCallback(DeviceChangeCallback callback) throws KvStoreException;

    void setKvStoreCorruptionObserver(KvStoreCorruptionObserver observer) throws KvStoreException;
}

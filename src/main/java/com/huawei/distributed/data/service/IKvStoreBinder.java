/*
 * Declares every operation on one open store: typed puts, deletes, reads by key or prefix
 * (optionally per device), result sets, sync and its callbacks, observers, batches, transactions
 * and sync settings. Calls that can carry large payloads have Sm variants, which take one shared
 * memory region in place of the arguments. A service-side implementation extends Stub.
 */
package com.huawei.distributed.data.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.SharedMemory;

import com.huawei.distributed.data.callback.IKvStoreObserverBinder;
import com.huawei.distributed.data.callback.ISyncCallbackBinder;
import com.huawei.distributed.data.kvstore.common.Entry;
import com.huawei.distributed.data.kvstore.common.EntryList;

import java.util.List;

/**
 * Binder contract of one open store of the distributed data service. The int results are
 * KvStoreErrorCode numbers; an Entry or EntryList argument of a read is filled by the service.
 * The Sm calls carry what SharedMemoryHelper wrote (key then value, or an entry list).
 */
public interface IKvStoreBinder extends IInterface {
    int putInt(String key, int value) throws RemoteException;

    int putFloat(String key, float value) throws RemoteException;

    int putDouble(String key, double value) throws RemoteException;

    int putString(String key, String value) throws RemoteException;

    /**
     * The region holds the key and then the string, each as a length followed by UTF-8 bytes.
     * SharedMemoryHelper.getBytesSize gives the region size: for key "ab" and a 3-byte value it is
     * 4 + 2 + 4 + 3 = 13 bytes.
     */
    int putStringSm(SharedMemory sharedMemory) throws RemoteException;

    int putByteArray(String key, byte[] value) throws RemoteException;

    int putByteArraySm(SharedMemory sharedMemory) throws RemoteException;

    int deleteKey(String key) throws RemoteException;

    /**
     * valueType is a ValueType number. Its getType values 0 to 4 equal its ordinals, so STRING is
     * 3 either way.
     */
    int getEntry(Entry entry, String key, int valueType) throws RemoteException;

    int getDeviceEntry(Entry entry, String deviceId, String key, int valueType) throws RemoteException;

    int getEntries(EntryList entryList, String keyPrefix) throws RemoteException;

    int getDeviceEntries(EntryList entryList, String deviceId, String keyPrefix) throws RemoteException;

    IKvStoreResultSetBinder getResultSet(String keyPrefix) throws RemoteException;

    /**
     * may throw UnsupportedOperationException with the message "KvStoreErrorCode:" and a code
     */
    IKvStoreResultSetBinder getDeviceResultSet(String deviceId, String keyPrefix) throws RemoteException;

    int closeResultSet(IKvStoreResultSetBinder resultSet) throws RemoteException;

    /**
     * mode is a SyncMode number, such as 2 for PUSH_PULL.
     */
    int sync(List<String> deviceIds, int mode) throws RemoteException;

    int syncWithCallback(List<String> deviceIds, int mode, ISyncCallbackBinder callback) throws RemoteException;

    int registerSyncCallback(ISyncCallbackBinder callback) throws RemoteException;

    int unRegisterSyncCallback() throws RemoteException;

    /**
     * subscribeType is a SubscribeType number, such as 1 for changes from other devices.
     */
    int subscribe(int subscribeType, IKvStoreObserverBinder observer) throws RemoteException;

    int unSubscribe(IKvStoreObserverBinder observer) throws RemoteException;

    int removeDeviceData(String deviceId) throws RemoteException;

    int putBatch(EntryList entryList) throws RemoteException;

    /**
     * The region holds the entry count, then for each entry the key, the type ordinal and the
     * value bytes. getBytesSize(entries) for one entry with key "k" and a 4-byte value gives 4 +
     * (4 + 1 + 4 + 4) + 4 = 21 bytes.
     */
    int putBatchSm(SharedMemory sharedMemory) throws RemoteException;

    int deleteBatch(List<String> keys) throws RemoteException;

    int startTransaction() throws RemoteException;

    int commit() throws RemoteException;

    int rollback() throws RemoteException;

    int enableSync(boolean enabled) throws RemoteException;

    int setSyncRange(List<String> localLabels, List<String> remoteSupportLabels) throws RemoteException;

    /**
     * @return the ordinal of the store's SecurityLevel
     */
    int getSecurityLevel() throws RemoteException;

    public abstract static class Stub extends Binder implements IKvStoreBinder {

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public static final String DESCRIPTOR = "com.huawei.distributed.data.service.IKvStoreBinder";
}

/*
 * Declares the calls an app makes on the distributed data service as a whole: opening, closing and
 * deleting stores by id, listing devices, and registering device-change and corruption callbacks.
 * getKvStore returns a separate IKvStoreBinder, and each store is then used through that binder. A
 * service-side implementation extends Stub.
 */
package com.huawei.distributed.data.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.distributed.data.callback.IDeviceChangeCallbackBinder;
import com.huawei.distributed.data.callback.IKvStoreCorruptionObserverBinder;
import com.huawei.distributed.data.kvstore.common.DeviceInfo;
import com.huawei.distributed.data.kvstore.common.DeviceInfoList;
import com.huawei.distributed.data.kvstore.common.Options;

/**
 * Binder contract of the distributed data service for one app: its stores and the devices. The
 * int results are KvStoreErrorCode numbers. The service implements the Stub.
 */
public interface IKvManagerBinder extends IInterface {
    /**
     * Returns the store's own binder rather than an error code, unlike the int calls that follow.
     */
    IKvStoreBinder getKvStore(Options options, String storeId) throws RemoteException;

    int closeKvStore(String storeId) throws RemoteException;

    int deleteKvStore(String storeId) throws RemoteException;

    DeviceInfoList getConnectedDevicesInfo(int strategy) throws RemoteException;

    DeviceInfo getLocalDeviceInfo() throws RemoteException;

    int registerDeviceChangeCallback(IDeviceChangeCallbackBinder callback, int strategy) throws RemoteException;

    int unRegisterDeviceChangeCallback(IDeviceChangeCallbackBinder callback) throws RemoteException;

    int setKvStoreCorruptionObserver(IKvStoreCorruptionObserverBinder observer) throws RemoteException;

    public abstract static class Stub extends Binder implements IKvManagerBinder {

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public static final String DESCRIPTOR = "com.huawei.distributed.data.service.IKvManagerBinder";
}

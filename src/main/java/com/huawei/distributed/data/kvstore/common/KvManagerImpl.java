/*
 * Client-side manager that forwards every request to a remote IKvManagerBinder service and turns
 * its answers into KvStore objects, lists, or KvStoreException. Each public method follows the
 * same order: it validates its arguments, fails with SERVER_UNAVAILABLE if the proxy is null, and
 * then makes the remote call. A RemoteException becomes IPC_ERROR, and a non-zero int result is
 * turned into a thrown exception by KvStoreException.mappingErrorCode. getKvStore wraps the store
 * binder the service returns in a device or single-version store object, chosen by the requested
 * store type. Caller callbacks and observers are wrapped in binder adapter objects before they are
 * handed to the service.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.RemoteException;

import com.huawei.distributed.data.callback.DeviceChangeCallbackBinderImpl;
import com.huawei.distributed.data.callback.KvStoreCorruptionObserverBinderImpl;
import com.huawei.distributed.data.kvstore.device.DeviceKvStoreImpl;
import com.huawei.distributed.data.kvstore.user.SingleKvStoreImpl;
import com.huawei.distributed.data.service.IKvManagerBinder;
import com.huawei.distributed.data.service.IKvStoreBinder;
import com.huawei.distributed.data.utils.log.RSLog;

import java.util.List;
import java.util.Objects;

/**
 * kvstore manager impl
 */
public class KvManagerImpl implements KvManager {
    private static final String TAG = "KvManagerImpl";

    /**
     * Binder to the remote manager service, given once by the package-private constructor and
     * never reassigned here; it may be null, so every method checks it before any remote call.
     */
    private IKvManagerBinder proxy;

    KvManagerImpl(IKvManagerBinder proxy) {
        this.proxy = proxy;
    }

    /**
     * get Kv store
     *
     * @param options kv store options
     * @param storeId kv store id
     * @param <T> kv store type
     */
    @Override
    public <T extends KvStore> T getKvStore(Options options, String storeId) throws KvStoreException {
        // The store id is checked before the options, so a call with both a bad id and null
        // options fails on the id.
        TextUtils.assertStoreId(storeId);

        // The store type is required here because it picks the wrapper class further down, after
        // the remote call has already been made.
        if (Objects.isNull(options) || Objects.isNull(options.getKvStoreType())) {
            RSLog.e(TAG, "getKvStore invalid argument");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "invalid argument");
        }

        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getKvStore proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getKvStore proxy is null.");
        }

        IKvStoreBinder kvStoreProxy;
        try {
            // The service receives the whole Options object and the id unchanged; only a
            // RemoteException is caught here, so other exceptions thrown by the call propagate as
            // they are.
            kvStoreProxy = proxy.getKvStore(options, storeId);
        } catch (RemoteException e) {
            RSLog.e(TAG, "getKvStore remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getKvStore remote error.");
        }

        // A successful IPC that yields no store binder is reported as DB_ERROR, not IPC_ERROR.
        if (Objects.isNull(kvStoreProxy)) {
            RSLog.e(TAG, "getKvStore kvStoreProxy is null");
            throw new KvStoreException(KvStoreErrorCode.DB_ERROR, "getKvStore kvStoreProxy is null.");
        }

        KvStore result;
        // For example, DEVICE_COLLABORATION yields a DeviceKvStoreImpl and SINGLE_VERSION yields a
        // SingleKvStoreImpl; any other type reaches the DB_ERROR branch below, even though the
        // remote getKvStore call has already taken place.
        if (KvStoreType.DEVICE_COLLABORATION.equals(options.getKvStoreType())) {
            result = new DeviceKvStoreImpl(kvStoreProxy, storeId);
            RSLog.i(TAG, "return DeviceKvStore");
        } else if (KvStoreType.SINGLE_VERSION.equals(options.getKvStoreType())) {
            RSLog.i(TAG, "return SingleKvStore");
            result = new SingleKvStoreImpl(kvStoreProxy, storeId);
        } else {
            RSLog.e(TAG, "getKvStore failed");
            throw new KvStoreException(KvStoreErrorCode.DB_ERROR, "getKvStore failed.");
        }
        // The cast is unchecked because T is erased, so a caller that asks for the wrong store
        // type gets a ClassCastException at its own assignment, not here.
        return (T) result;
    }

    /**
     * close Kv store with kv StoreId
     *
     * @param kvStore kv store
     */
    @Override
    public void closeKvStore(KvStore kvStore) throws KvStoreException {
        if (Objects.isNull(kvStore)) {
            RSLog.e(TAG, "closeKvStore kvStore is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "closeKvStore kvStore is null.");
        }

        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "closeKvStore proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "closeKvStore proxy is null.");
        }

        // Only the store id is sent, so the service identifies the store to close by that string
        // alone.
        String storeId = kvStore.getStoreId();
        try {
            final int errorCode = proxy.closeKvStore(storeId);
            if (errorCode == KvStoreErrorCode.SUCCESS.getErrorCode()) {
                RSLog.i(TAG, "closeKvStore success " + kvStore);
            } else {
                // Any code other than SUCCESS makes mappingErrorCode throw. That KvStoreException
                // is not a RemoteException, so it leaves the try block without passing through the
                // catch below.
                KvStoreException.mappingErrorCode(errorCode, "closeKvStore failed");
            }
        } catch (RemoteException e) {
            RSLog.e(TAG, "closeKvStore remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "closeKvStore remote error ");
        }
    }

    /**
     * delete Kv store with kv StoreId
     *
     * @param storeId kv StoreId
     */
    @Override
    public void deleteKvStore(String storeId) throws KvStoreException {
        TextUtils.assertStoreId(storeId);

        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "deleteKvStore proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "deleteKvStore proxy is null.");
        }
        try {
            int errorCode = proxy.deleteKvStore(storeId);
            // mappingErrorCode returns normally only for code 0; any other value, including codes
            // the enum does not know, throws (unknown codes as UNKNOWN_ERROR).
            KvStoreException.mappingErrorCode(errorCode, "deleteKvStore failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "deleteKvStore remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "deleteKvStore remote error ");
        }
    }

    @Override
    public List<String> getAllKvStoreId() throws KvStoreException {
        throw new KvStoreException(KvStoreErrorCode.UNKNOWN_ERROR, "getAllKvStoreId not support.");
    }

    /**
     * Get the connected devices matching the filter strategy
     *
     * @param strategy include the range to get the devices.
     * @return the connected device DeviceInfo list
     */
    @Override
    public List<DeviceInfo> getConnectedDevicesInfo(DeviceFilterStrategy strategy) throws KvStoreException {
        if (Objects.isNull(strategy)) {
            RSLog.e(TAG, "getConnectedDevicesInfo strategy is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "getConnectedDevicesInfo strategy is null");
        }

        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getConnectedDevicesInfo proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE,
                "getConnectedDevicesInfo proxy is null.");
        }

        try {
            // Only the strategy's value from getStrategy() crosses the binder, not the
            // DeviceFilterStrategy object itself.
            DeviceInfoList deviceInfoList = proxy.getConnectedDevicesInfo(strategy.getStrategy());

            if (Objects.isNull(deviceInfoList)) {
                // This exception is thrown inside the try, but the catch takes only
                // RemoteException, so it reaches the caller as IPC_ERROR with this message.
                throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getConnectedDevicesInfo deviceInfoList is null");
            }
            // The caller receives the list held by the returned DeviceInfoList object.
            return deviceInfoList.getDeviceInfoList();
        } catch (RemoteException e) {
            RSLog.e(TAG, "getConnectedDevicesInfo remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getConnectedDevicesInfo remote error");
        }
    }

    /**
     * get local device Info
     */
    @Override
    public DeviceInfo getLocalDeviceInfo() throws KvStoreException {
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getLocalDeviceInfo proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE,
                "getLocalDeviceInfo proxy is null.");
        }
        try {
            // The service's result is returned unchanged; only a RemoteException is converted
            // here.
            return proxy.getLocalDeviceInfo();
        } catch (RemoteException e) {
            RSLog.e(TAG, "getLocalDeviceInfo remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getLocalDeviceInfo remote error");
        }
    }

    /**
     * register device change callback to notify device change to caller
     *
     * @param callback register device change callback to notify device change to caller
     * @param strategy pass in DeviceFilterStrategy
     */
    @Override
    public void registerDeviceChangeCallback(DeviceChangeCallback callback, DeviceFilterStrategy strategy)
        throws KvStoreException {
        if (Objects.isNull(callback) || Objects.isNull(strategy)) {
            RSLog.e(TAG, "registerDeviceChangeCallback callback or strategy is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT,
                "registerDeviceChangeCallback callback or strategy is null");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "registerDeviceChangeCallback proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE,
                "registerDeviceChangeCallback proxy is null.");
        }

        // The caller's callback is not a binder, so it is wrapped in a
        // DeviceChangeCallbackBinderImpl, and that wrapper is what the service holds and calls
        // back.
        DeviceChangeCallbackBinderImpl deviceChangeCallback = new DeviceChangeCallbackBinderImpl(callback);
        try {
            // A non-zero result throws through mappingErrorCode. That happens inside the try, but
            // the exception is not a RemoteException, so it propagates as the mapped code.
            int errorCode = proxy.registerDeviceChangeCallback(deviceChangeCallback, strategy.getStrategy());
            KvStoreException.mappingErrorCode(errorCode, "registerDeviceChangeCallback failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "registerDeviceChangeCallback remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "registerDeviceChangeCallback remote error");
        }
    }

    /**
     * unregister device change callback
     *
     * @param callback callback need to unregister
     */
    @Override
    public void unRegisterDeviceChangeCallback(DeviceChangeCallback callback) throws KvStoreException {
        if (Objects.isNull(callback)) {
            RSLog.e(TAG, "unRegisterDeviceChangeCallback callback is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT,
                "unRegisterDeviceChangeCallback callback is null");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "unRegisterDeviceChangeCallback proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE,
                "unRegisterDeviceChangeCallback proxy is null.");
        }

        // The callback is wrapped in a DeviceChangeCallbackBinderImpl built in this call, and that
        // wrapper is what the service is asked to unregister.
        DeviceChangeCallbackBinderImpl deviceChangeCallback = new DeviceChangeCallbackBinderImpl(callback);
        try {
            int errorCode = proxy.unRegisterDeviceChangeCallback(deviceChangeCallback);
            KvStoreException.mappingErrorCode(errorCode, "unRegisterDeviceChangeCallback failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "unRegisterDeviceChangeCallback remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "unRegisterDeviceChangeCallback remote error");
        }
    }

    /**
     * set RS corruption observer to listen db crash
     *
     * @param observer RS corruption observer
     */
    @Override
    public void setKvStoreCorruptionObserver(final KvStoreCorruptionObserver observer) throws KvStoreException {
        if (Objects.isNull(observer)) {
            RSLog.e(TAG, "setKvStoreCorruptionObserver callback or strategy is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT,
                "setKvStoreCorruptionObserver callback or strategy is null");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "setKvStoreCorruptionObserver proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE,
                "setKvStoreCorruptionObserver proxy is null.");
        }

        // The observer is wrapped in a binder adapter so the service can report store corruption
        // back into this process.
        KvStoreCorruptionObserverBinderImpl corruptionObserver = new KvStoreCorruptionObserverBinderImpl(observer);
        try {
            int errorCode = proxy.setKvStoreCorruptionObserver(corruptionObserver);
            KvStoreException.mappingErrorCode(errorCode, "setKvStoreCorruptionObserver failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "setKvStoreCorruptionObserver remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "setKvStoreCorruptionObserver remote error");
        }
    }
}

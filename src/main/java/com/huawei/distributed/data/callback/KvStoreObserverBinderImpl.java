/*
 * Bridges binder callbacks to a local KvStoreObserver: each entry point ends in onChangeDevice,
 * which sets an optional device id on the notification and forwards it. The shared-memory variants
 * first rebuild a ChangeNotification from three entry lists read out of the mapped region, then
 * release the region before delegating. A null observer, a null notification or a failed
 * shared-memory read turns into an UNKNOWN_ERROR code rather than an exception.
 */
package com.huawei.distributed.data.callback;

import android.os.SharedMemory;
import android.system.ErrnoException;
import android.text.TextUtils;

import com.huawei.distributed.data.kvstore.common.ChangeNotification;
import com.huawei.distributed.data.kvstore.common.Entry;
import com.huawei.distributed.data.kvstore.common.KvStoreErrorCode;
import com.huawei.distributed.data.kvstore.common.KvStoreObserver;
import com.huawei.distributed.data.utils.SharedMemoryHelper;
import com.huawei.distributed.data.utils.log.RSLog;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 本地和远端KvStore观察者功能CallBackBinder的实现
 */
public class KvStoreObserverBinderImpl extends IKvStoreObserverBinder.Stub {
    /**
     * Set once in the constructor and may be null, in which case every callback returns
     * UNKNOWN_ERROR without notifying anyone.
     */
    private KvStoreObserver kvStoreObserver;

    /**
     * KvStoreObserverBinderImpl的构造函数
     *
     * @param kvStoreObserver KvStoreObserver
     */
    public KvStoreObserverBinderImpl(KvStoreObserver kvStoreObserver) {
        this.kvStoreObserver = kvStoreObserver;
    }

    /**
     * 调用KvStoreObserver的onChange(ChangeNotification notification)
     * 此方法为具体数据变更之后回调，当被通知的对象不唯一，需要进一步指明时使用。
     * @param deviceId 变更的设备id
     * @param notification 变更通知 ChangeNotification
     * @return 成功返回SUCCESS，否则返回UNKNOWN_ERROR
     */
    @Override
    public int onChangeDevice(String deviceId, ChangeNotification notification) {
        if (kvStoreObserver == null || notification == null) {
            return KvStoreErrorCode.UNKNOWN_ERROR.getErrorCode();
        }
        // A null or empty deviceId leaves the notification's own device id untouched; onChange
        // always takes this path by passing null.
        if (!TextUtils.isEmpty(deviceId)) {
            notification.setDeviceId(deviceId);
        }
        kvStoreObserver.onChange(notification);
        return KvStoreErrorCode.SUCCESS.getErrorCode();
    }

    /**
     * {@inheritDoc}
     *
     * @param deviceId 变更的设备id
     * @param sharedMemory 存储数据的SharedMem区域
     * @return 成功返回SUCCESS，否则返回UNKNOWN_ERROR
     */
    @Override
    public int onChangeDeviceSm(String deviceId, SharedMemory sharedMemory) {
        // When the region is null or cannot be mapped, the helper yields null, so the call reports
        // UNKNOWN_ERROR instead of invoking the observer.
        return onChangeDevice(deviceId, readFromSharedMemory(sharedMemory));
    }

    /**
     * 调用KvStoreObserver的onChange(ChangeNotification notification)，
     * 此方法为具体数据变更之后回调，当被通知的对象唯一的时候使用
     * @param notification 变更通知 ChangeNotification
     * @return 成功返回SUCCESS，否则返回UNKNOWN_ERROR
     */
    @Override
    public int onChange(ChangeNotification notification) {
        return onChangeDevice(null, notification);
    }

    /**
     * {@inheritDoc}
     *
     * @param sharedMemory 存储数据的SharedMem区域
     * @return 成功返回SUCCESS，否则返回UNKNOWN_ERROR
     */
    @Override
    public int onChangeSm(SharedMemory sharedMemory) {
        RSLog.d("KvStoreObserverBinderImpl", "onChangeSm");
        return onChangeDeviceSm(null, sharedMemory);
    }

    /**
     * Returns null on any failure. The region is unmapped and closed in every case where it is
     * non-null, so the caller's SharedMemory cannot be read again after this call.
     */
    private ChangeNotification readFromSharedMemory(SharedMemory sharedMemory) {
        RSLog.d("KvStoreObserverBinderImpl", "readFromSharedMemory");
        ByteBuffer byteBuffer = null;
        try {
            if (sharedMemory == null) {
                RSLog.e("KvStoreObserverBinderImpl", "sharedMemory is null");
                return null;
            }
            // mapReadOnly can throw ErrnoException, which is logged below and results in a null
            // return.
            byteBuffer = sharedMemory.mapReadOnly();
            if (byteBuffer == null) {
                RSLog.e("KvStoreObserverBinderImpl", "byteBuffer is null");
                return null;
            }
            // The three lists are read one after another from the same buffer in insert, delete,
            // update order, and are passed to the ChangeNotification constructor in that same
            // order.
            List<Entry> insertEntries = SharedMemoryHelper.readEntryList(byteBuffer);
            List<Entry> deleteEntries = SharedMemoryHelper.readEntryList(byteBuffer);
            List<Entry> updateEntries = SharedMemoryHelper.readEntryList(byteBuffer);

            return new ChangeNotification(insertEntries, deleteEntries, updateEntries);
        } catch (ErrnoException e) {
            RSLog.e("KvStoreObserverBinderImpl",
                "readFromSharedMemory: " + e.getMessage());
        } finally {
            // Unmapping happens only when mapping succeeded, and closing the region comes after
            // it.
            if (sharedMemory != null) {
                if (byteBuffer != null) {
                    SharedMemory.unmap(byteBuffer);
                }
                sharedMemory.close();
            }
        }
        return null;
    }
}

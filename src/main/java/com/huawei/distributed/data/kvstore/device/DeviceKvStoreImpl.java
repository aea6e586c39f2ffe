/*
 * Client-side handle for a device-scoped key-value store that forwards each operation over an
 * IKvStoreBinder proxy to a service and turns the integer status or RemoteException it gets back
 * into a KvStoreException. Most methods run in the same order: validate arguments, reject a null
 * proxy with SERVER_UNAVAILABLE, call the proxy, then interpret the status. String, byte-array and
 * batch writes compute a payload size with SharedMemoryHelper. Small payloads go straight through
 * the binder call, and large ones are copied into a named shared-memory region that is released
 * once the call returns. Reads take a device id plus key, request a typed Entry, and map specific
 * statuses to specific error codes. Observer subscriptions are kept in a concurrent map of one
 * manager per SubscribeType, and that map is handed to the managers on every add and remove.
 */
package com.huawei.distributed.data.kvstore.device;

import android.os.RemoteException;

import com.huawei.distributed.data.callback.SyncCallbackBinderImpl;
import com.huawei.distributed.data.kvstore.common.Entry;
import com.huawei.distributed.data.kvstore.common.EntryList;
import com.huawei.distributed.data.kvstore.common.KvStoreErrorCode;
import com.huawei.distributed.data.kvstore.common.KvStoreException;
import com.huawei.distributed.data.kvstore.common.KvStoreMultiSubscribeManager;
import com.huawei.distributed.data.kvstore.common.KvStoreObserver;
import com.huawei.distributed.data.kvstore.common.KvStoreResultSet;
import com.huawei.distributed.data.kvstore.common.KvStoreResultSetImpl;
import com.huawei.distributed.data.kvstore.common.SecurityLevel;
import com.huawei.distributed.data.kvstore.common.StoreException;
import com.huawei.distributed.data.kvstore.common.SubscribeType;
import com.huawei.distributed.data.kvstore.common.SyncCallback;
import com.huawei.distributed.data.kvstore.common.SyncMode;
import com.huawei.distributed.data.kvstore.common.TextUtils;
import com.huawei.distributed.data.kvstore.common.ValueType;
import com.huawei.distributed.data.service.IKvStoreBinder;
import com.huawei.distributed.data.service.IKvStoreResultSetBinder;
import com.huawei.distributed.data.utils.SharedMemoryHelper;
import com.huawei.distributed.data.utils.log.RSLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device Kv Store Impl
 */
public class DeviceKvStoreImpl implements DeviceKvStore {
    private static final String TAG = "DeviceKvStoreImpl";

    /**
     * One KvStoreMultiSubscribeManager per SubscribeType, created lazily by subscribe and never
     * removed by this class. A ConcurrentHashMap makes computeIfAbsent atomic per key, so two
     * threads subscribing to the same type share one manager. The map is iterated by unSubscribe
     * while the managers also receive it.
     */
    private Map<SubscribeType, KvStoreMultiSubscribeManager> multiSubscribeMap = new ConcurrentHashMap<>();

    /**
     * Binder to the store service, assigned only in the constructor. Because the constructor
     * accepts null, every method that uses it checks it first and fails with SERVER_UNAVAILABLE
     * instead of a NullPointerException.
     */
    private IKvStoreBinder proxy;

    /**
     * Only read back by getStoreId. No operation in this class sends it to the service.
     */
    private String storeId;

    /**
     * Constructor
     *
     * @param proxy IKvStoreBinder
     * @param storeId String
     */
    public DeviceKvStoreImpl(IKvStoreBinder proxy, String storeId) {
        // Nothing is validated here, so a null proxy or store id is accepted and only shows up
        // when a method is called.
        this.proxy = proxy;
        this.storeId = storeId;
    }

    @Override
    public String getStoreId() {
        return this.storeId;
    }

    /**
     * Booleans have no binder call of their own and are stored as ints. getBoolean reads them back
     * through getInt. The key is validated here and again inside putInt, so an invalid key fails
     * before the proxy check.
     */
    @Override
    public void putBoolean(String key, boolean value) throws KvStoreException {
        TextUtils.assertDeviceKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "putBoolean proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putBoolean proxy is null.");
        }
        // Encoding is true to 1 and false to 0. For example, putBoolean("k", true) stores the int
        // 1, and getBoolean later returns true only because that int equals 1.
        this.putInt(key, value ? 1 : 0);
    }

    @Override
    public void putInt(String key, int value) throws KvStoreException {
        TextUtils.assertDeviceKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "putInt proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putInt proxy is null");
        }

        try {
            int status = proxy.putInt(key, value);
            KvStoreException.mappingErrorCode(status, "putInt failed");
        } catch (RemoteException e) {
            // Only the message of the RemoteException is logged. The thrown KvStoreException
            // carries IPC_ERROR and a fixed text, not the cause.
            RSLog.e(TAG, "putInt remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "putInt remote error ");
        }
    }

    @Override
    public void putFloat(String key, float value) throws KvStoreException {
        TextUtils.assertDeviceKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "putFloat proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putFloat proxy is null");
        }

        try {
            int status = proxy.putFloat(key, value);
            KvStoreException.mappingErrorCode(status, "putFloat failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "putFloat remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "putFloat remote error ");
        }
    }

    @Override
    public void putDouble(String key, double value) throws KvStoreException {
        TextUtils.assertDeviceKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "putDouble proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putDouble proxy is null");
        }

        try {
            int status = proxy.putDouble(key, value);
            KvStoreException.mappingErrorCode(status, "putDouble failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "putDouble remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "putDouble remote error ");
        }
    }

    @Override
    public void putString(String key, String value) throws KvStoreException {
        TextUtils.assertDeviceKey(key);
        // The value limit 4194303 is checked before the proxy, so an oversized value yields
        // INVALID_ARGUMENT even when the proxy is null. The limit is applied by
        // TextUtils.lenLessEqualThan to the String, not to its UTF-8 byte count computed below.
        if (!TextUtils.lenLessEqualThan(value, 4194303)) {
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "value null or too large");
        }

        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "putString proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putString proxy is null");
        }

        int status;
        try {
            // The UTF-8 bytes are used to size the payload together with the key. The small path
            // still sends the original String, so the encoding matters only for the size decision
            // and for the shared-memory copy.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            int allSize = SharedMemoryHelper.getBytesSize(key, bytes);
            // SharedMemoryHelper.isLarge decides the transport from the combined key and value
            // size. Below its threshold the value travels inside the binder transaction, and above
            // it the data goes through a shared region.
            boolean isLarge = SharedMemoryHelper.isLarge(allSize);
            RSLog.d(TAG, "putString isLarge: " + isLarge);
            if (!isLarge) {
                status = proxy.putString(key, value);
            } else {
                // The region is named "DevHwDDMPStr" and sized to allSize from getBytesSize. The
                // key is written first and then the value. putStringSm receives only the region,
                // so this write order is the whole layout it gets.
                SharedMemoryHelper helper = new SharedMemoryHelper("DevHwDDMPStr", allSize);
                helper.writeString(key);
                helper.writeString(value);
                // The region is released when putStringSm ends, and the status is checked
                // after that.
                try {
                    status = proxy.putStringSm(helper.getSharedMemory());
                } finally {
                    helper.releaseMemory();
                }
            }
            // Both transports end here, so direct and shared-memory writes report failures through
            // the same status mapping.
            KvStoreException.mappingErrorCode(status, "putString failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "putString remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "putString remote error");
        }
    }

    @Override
    public void putByteArray(String key, byte[] value) throws KvStoreException {
        TextUtils.assertDeviceKey(key);
        // The array length is checked in bytes directly. For example, a 4194303-byte array passes
        // and a 4194304-byte array is rejected. Like putString, this check comes before the proxy
        // check.
        if (Objects.isNull(value) || value.length > 4194303) {
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "value null or too large");
        }

        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "putByteArray proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putByteArray proxy is null");
        }

        int status;
        try {
            // No encoding step is needed. The raw array and the key give the size that picks
            // between the direct call and shared memory.
            int allSize = SharedMemoryHelper.getBytesSize(key, value);
            boolean isLarge = SharedMemoryHelper.isLarge(allSize);
            RSLog.d(TAG, "putByteArray isLarge: " + isLarge);
            if (!isLarge) {
                status = proxy.putByteArray(key, value);
            } else {
                // Same layout as the string path but in a region named "DevHwDDMPByte": the key is
                // written as a string, followed by the value written as a byte array.
                SharedMemoryHelper helper = new SharedMemoryHelper("DevHwDDMPByte", allSize);
                helper.writeString(key);
                helper.writeByteArray(value);
                try {
                    status = proxy.putByteArraySm(helper.getSharedMemory());
                } finally {
                    // Runs whether putByteArraySm returns or throws RemoteException, so the region
                    // is freed before the status is mapped or the IPC error is thrown.
                    helper.releaseMemory();
                }
            }
            KvStoreException.mappingErrorCode(status, "putByteArray failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "putByteArray remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "putByteArray remote error");
        }
    }

    /**
     * Single-key removal through deleteKey. The status is interpreted by mappingErrorCode like the
     * other writes.
     */
    @Override
    public void delete(String key) throws KvStoreException {
        TextUtils.assertDeviceKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "delete proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "delete proxy is null");
        }

        try {
            int status = proxy.deleteKey(key);
            KvStoreException.mappingErrorCode(status, "delete failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "delete remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "delete remote error ");
        }
    }

    /**
     * The result depends entirely on getInt, so its exceptions, including their "getInt" messages,
     * surface here unchanged. Any stored int other than 1 reads as false. For example, a value of
     * 2 written with putInt returns false.
     */
    @Override
    public boolean getBoolean(String deviceId, String key) throws KvStoreException {
        TextUtils.assertDeviceKey(key);
        return this.getInt(deviceId, key) == 1;
    }

    /**
     * Reads the value of key as stored for deviceId. deviceId is passed through unchecked, while
     * getResultSet rejects an empty id.
     */
    @Override
    public int getInt(String deviceId, String key) throws KvStoreException {
        TextUtils.assertDeviceKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getInt proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getInt proxy is null.");
        }

        try {
            // The Entry is an out-parameter that getDeviceEntry fills. Its value is read only on
            // SUCCESS. The INT type code tells the service which representation to return, and a
            // mismatch arrives as INVALID_VALUE_TYPE.
            Entry entry = new Entry();
            int status = proxy.getDeviceEntry(entry, deviceId, key, ValueType.INT.getType());
            // Only SUCCESS returns. KEY_NOT_FOUND, INVALID_ARGUMENT and INVALID_VALUE_TYPE are
            // rethrown with the same code, and every other status, including DATA_TOO_LARGE, is
            // reported as DB_ERROR. A new service status needs its own branch here to be seen by
            // callers as anything but DB_ERROR.
            if (status == KvStoreErrorCode.SUCCESS.getErrorCode()) {
                return entry.getValue().getInt();
            } else if (status == KvStoreErrorCode.KEY_NOT_FOUND.getErrorCode()) {
                // A missing key is the one failure thrown without an error log, since it is an
                // ordinary lookup outcome for callers.
                throw new KvStoreException(KvStoreErrorCode.KEY_NOT_FOUND, "getInt key not found.");
            } else if (status == KvStoreErrorCode.INVALID_ARGUMENT.getErrorCode()) {
                RSLog.e(TAG, "getInt invalid argument");
                throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "getInt invalid argument.");
            } else if (status == KvStoreErrorCode.INVALID_VALUE_TYPE.getErrorCode()) {
                RSLog.e(TAG, "invalid value type.");
                throw new KvStoreException(KvStoreErrorCode.INVALID_VALUE_TYPE, "invalid value type.");
            } else {
                RSLog.e(TAG, "getInt db error");
                throw new KvStoreException(KvStoreErrorCode.DB_ERROR, "getInt db error.");
            }
        } catch (RemoteException e) {
            RSLog.e(TAG, "getInt remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getInt remote error.");
        }
    }

    /**
     * Same status chain as getInt, requesting the FLOAT type code and reading getFloat from the
     * filled Entry.
     */
    @Override
    public float getFloat(String deviceId, String key) throws KvStoreException {
        TextUtils.assertDeviceKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getFloat proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getFloat proxy is null.");
        }

        try {
            Entry entry = new Entry();
            int status = proxy.getDeviceEntry(entry, deviceId, key, ValueType.FLOAT.getType());
            if (status == KvStoreErrorCode.SUCCESS.getErrorCode()) {
                return entry.getValue().getFloat();
            } else if (status == KvStoreErrorCode.KEY_NOT_FOUND.getErrorCode()) {
                throw new KvStoreException(KvStoreErrorCode.KEY_NOT_FOUND, "getFloat key not found.");
            } else if (status == KvStoreErrorCode.INVALID_ARGUMENT.getErrorCode()) {
                RSLog.e(TAG, "getFloat invalid argument");
                throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "getFloat invalid argument.");
            } else if (status == KvStoreErrorCode.INVALID_VALUE_TYPE.getErrorCode()) {
                RSLog.e(TAG, "invalid value type.");
                throw new KvStoreException(KvStoreErrorCode.INVALID_VALUE_TYPE, "invalid value type.");
            } else {
                RSLog.e(TAG, "getFloat db error");
                throw new KvStoreException(KvStoreErrorCode.DB_ERROR, "getFloat db error.");
            }
        } catch (RemoteException e) {
            RSLog.e(TAG, "getFloat remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getFloat remote error.");
        }
    }

    /**
     * Same status chain as getInt, requesting the DOUBLE type code and reading getDouble from the
     * filled Entry.
     */
    @Override
    public double getDouble(String deviceId, String key) throws KvStoreException {
        TextUtils.assertDeviceKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getDouble proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getDouble proxy is null.");
        }

        try {
            Entry entry = new Entry();
            int status = proxy.getDeviceEntry(entry, deviceId, key, ValueType.DOUBLE.getType());
            if (status == KvStoreErrorCode.SUCCESS.getErrorCode()) {
                return entry.getValue().getDouble();
            } else if (status == KvStoreErrorCode.KEY_NOT_FOUND.getErrorCode()) {
                throw new KvStoreException(KvStoreErrorCode.KEY_NOT_FOUND, "getDouble key not found.");
            } else if (status == KvStoreErrorCode.INVALID_ARGUMENT.getErrorCode()) {
                RSLog.e(TAG, "getDouble invalid argument");
                throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "getDouble invalid argument.");
            } else if (status == KvStoreErrorCode.INVALID_VALUE_TYPE.getErrorCode()) {
                RSLog.e(TAG, "invalid value type.");
                throw new KvStoreException(KvStoreErrorCode.INVALID_VALUE_TYPE, "invalid value type.");
            } else {
                RSLog.e(TAG, "getDouble db error");
                throw new KvStoreException(KvStoreErrorCode.DB_ERROR, "getDouble db error.");
            }
        } catch (RemoteException e) {
            RSLog.e(TAG, "getDouble remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getDouble remote error.");
        }
    }

    /**
     * Follows getInt but adds a DATA_TOO_LARGE branch, so that status keeps its own code here
     * instead of collapsing into DB_ERROR. Its message points callers to getResultSet.
     */
    @Override
    public String getString(String deviceId, String key) throws KvStoreException {
        TextUtils.assertDeviceKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getString proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getString proxy is null.");
        }

        try {
            Entry entry = new Entry();
            // The STRING type code asks for the string form. A key stored with putInt reaching
            // this call comes back as whatever status the service assigns, and unknown statuses
            // become DB_ERROR.
            int status = proxy.getDeviceEntry(entry, deviceId, key, ValueType.STRING.getType());
            if (status == KvStoreErrorCode.SUCCESS.getErrorCode()) {
                return entry.getValue().getString();
            } else if (status == KvStoreErrorCode.KEY_NOT_FOUND.getErrorCode()) {
                throw new KvStoreException(KvStoreErrorCode.KEY_NOT_FOUND, "getString key not found.");
            } else if (status == KvStoreErrorCode.DATA_TOO_LARGE.getErrorCode()) {
                RSLog.e(TAG, "getString data is too large use result set please");
                throw new KvStoreException(KvStoreErrorCode.DATA_TOO_LARGE, "data is too large use result set please");
            } else if (status == KvStoreErrorCode.INVALID_ARGUMENT.getErrorCode()) {
                RSLog.e(TAG, "getString invalid argument");
                throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "getString invalid argument.");
            } else if (status == KvStoreErrorCode.INVALID_VALUE_TYPE.getErrorCode()) {
                RSLog.e(TAG, "invalid value type.");
                throw new KvStoreException(KvStoreErrorCode.INVALID_VALUE_TYPE, "invalid value type.");
            } else {
                RSLog.e(TAG, "getString db error");
                throw new KvStoreException(KvStoreErrorCode.DB_ERROR, "getString db error.");
            }
        } catch (RemoteException e) {
            RSLog.e(TAG, "getString remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getString remote error.");
        }
    }

    /**
     * Same chain as getString, including the DATA_TOO_LARGE branch, with the BYTE_ARRAY type code
     * and getByteArray on the filled Entry.
     */
    @Override
    public byte[] getByteArray(String deviceId, String key) throws KvStoreException {
        TextUtils.assertDeviceKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getByteArray proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getByteArray proxy is null.");
        }

        try {
            Entry entry = new Entry();
            int status = proxy.getDeviceEntry(entry, deviceId, key, ValueType.BYTE_ARRAY.getType());
            if (status == KvStoreErrorCode.SUCCESS.getErrorCode()) {
                return entry.getValue().getByteArray();
            } else if (status == KvStoreErrorCode.KEY_NOT_FOUND.getErrorCode()) {
                throw new KvStoreException(KvStoreErrorCode.KEY_NOT_FOUND, "getByteArray key not found.");
            } else if (status == KvStoreErrorCode.DATA_TOO_LARGE.getErrorCode()) {
                RSLog.e(TAG, "getByteArray data is too large use result set please");
                throw new KvStoreException(KvStoreErrorCode.DATA_TOO_LARGE, "data is too large use result set please");
            } else if (status == KvStoreErrorCode.INVALID_ARGUMENT.getErrorCode()) {
                RSLog.e(TAG, "getByteArray invalid argument");
                throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "getByteArray invalid argument.");
            } else if (status == KvStoreErrorCode.INVALID_VALUE_TYPE.getErrorCode()) {
                RSLog.e(TAG, "invalid value type.");
                throw new KvStoreException(KvStoreErrorCode.INVALID_VALUE_TYPE, "invalid value type.");
            } else {
                RSLog.e(TAG, "getByteArray db error");
                throw new KvStoreException(KvStoreErrorCode.DB_ERROR, "getByteArray db error.");
            }
        } catch (RemoteException e) {
            RSLog.e(TAG, "getByteArray remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getByteArray remote error.");
        }
    }

    /**
     * Fetches all entries of deviceId under dataPrefix in one EntryList. The prefix check allows
     * an empty prefix, unlike the key checks of the single-value getters.
     */
    @Override
    public List<Entry> getEntries(String deviceId, String dataPrefix) throws KvStoreException {
        TextUtils.assertDeviceKeyMayEmpty(dataPrefix);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getEntries proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getEntries proxy is null.");
        }

        try {
            EntryList entryList = new EntryList();
            // The EntryList is filled by the service as an out-parameter. Its list is read only on
            // SUCCESS.
            int status = proxy.getDeviceEntries(entryList, deviceId, dataPrefix);
            if (status == KvStoreErrorCode.SUCCESS.getErrorCode()) {
                List<Entry> entries = entryList.getEntries();
                // On SUCCESS the method never returns null: a null list from the service becomes a
                // new empty ArrayList.
                if (entries == null) {
                    RSLog.e(TAG, "ret is null");
                    return new ArrayList<>();
                }
                return entries;
            } else if (status == KvStoreErrorCode.KEY_NOT_FOUND.getErrorCode()) {
                return new ArrayList<>();
            } else if (status == KvStoreErrorCode.DATA_TOO_LARGE.getErrorCode()) {
                RSLog.e(TAG, "getEntries data is too large use result set please");
                throw new KvStoreException(KvStoreErrorCode.DATA_TOO_LARGE, "data is too large use result set please");
            } else if (status == KvStoreErrorCode.INVALID_ARGUMENT.getErrorCode()) {
                RSLog.e(TAG, "getEntries invalid argument");
                throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "getEntries invalid argument.");
            } else if (status == KvStoreErrorCode.INVALID_VALUE_TYPE.getErrorCode()) {
                RSLog.e(TAG, "invalid value type.");
                throw new KvStoreException(KvStoreErrorCode.INVALID_VALUE_TYPE, "invalid value type.");
            } else {
                // Only this method appends the raw status to the DB_ERROR log, which helps
                // identify which unmapped code the service sent.
                RSLog.e(TAG, "getEntries db error" + status);
                throw new KvStoreException(KvStoreErrorCode.DB_ERROR, "getEntries db error.");
            }
        } catch (RemoteException e) {
            RSLog.e(TAG, "getEntries remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getEntries remote error.");
        }
    }

    /**
     * Returns a cursor-style view for prefix reads too large for getEntries. Checks run in order
     * prefix, proxy, device id, so a null proxy is reported before an empty device id.
     */
    @Override
    public KvStoreResultSet getResultSet(String deviceId, String dataPrefix) throws KvStoreException {
        TextUtils.assertDeviceKeyMayEmpty(dataPrefix);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getResultSet proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getResultSet proxy is null.");
        }

        if (TextUtils.isEmpty(deviceId)) {
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "device id is empty.");
        }

        IKvStoreResultSetBinder kvStoreResultSetProxy;
        try {
            kvStoreResultSetProxy = proxy.getDeviceResultSet(deviceId, dataPrefix);
        } catch (RemoteException e) {
            RSLog.e(TAG, "getResultSet remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getResultSet remote error.");
        } catch (UnsupportedOperationException e) {
            RSLog.e(TAG, "getResultSet UnsupportedOperationException error " + e.getMessage());
            throw new KvStoreException(e);
        }

        // A null cursor binder is treated as a store failure (DB_ERROR). A non-null one is wrapped
        // in KvStoreResultSetImpl, which closeResultSet later unwraps to give the same binder back
        // to the service.
        if (Objects.isNull(kvStoreResultSetProxy)) {
            RSLog.e(TAG, "getResultSet kvStoreResultSetProxy is null");
            throw new KvStoreException(KvStoreErrorCode.DB_ERROR, "getResultSet kvStoreResultSetProxy is null.");
        }
        return new KvStoreResultSetImpl(kvStoreResultSetProxy);
    }

    /**
     * The null result set is rejected before the proxy check. The service is then asked to close
     * the binder held inside the result set.
     */
    @Override
    public void closeResultSet(KvStoreResultSet kvResultSet) throws KvStoreException {
        if (Objects.isNull(kvResultSet)) {
            RSLog.e(TAG, "closeResultSet resultSet is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "closeResultSet resultSet is null.");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "closeResultSet proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "closeResultSet proxy is null.");
        }

        // A result set not created as KvStoreResultSetImpl leaves resultSetProxy null, and null is
        // what the service receives.
        IKvStoreResultSetBinder resultSetProxy = null;
        // Every result set returned by getResultSet is a KvStoreResultSetImpl, so those take this
        // branch and pass their own binder.
        if (kvResultSet instanceof KvStoreResultSetImpl) {
            resultSetProxy = ((KvStoreResultSetImpl) kvResultSet).getKvStoreResultSetProxy();
        }
        try {
            int status = this.proxy.closeResultSet(resultSetProxy);
            KvStoreException.mappingErrorCode(status, "closeResultSet failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "closeResultSet remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "closeResultSet remote error");
        }
    }

    /**
     * Starts a sync with the listed devices in the given mode. No per-call callback is passed, so
     * completion is reported only through what the service does with any callback set by
     * registerSyncCallback.
     */
    @Override
    public void sync(List<String> deviceIds, final SyncMode mode) throws KvStoreException {
        // The null checks run before isEmpty through short-circuit ||, so a null list fails with
        // INVALID_ARGUMENT instead of a NullPointerException. The device ids themselves are not
        // inspected here.
        if (Objects.isNull(deviceIds) || Objects.isNull(mode) || deviceIds.isEmpty()) {
            RSLog.e(TAG, "sync invalid param");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "sync invalid param.");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "sync proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "sync proxy is null.");
        }
        try {
            // The mode crosses the binder as its getValue() code, not as the enum.
            int status = proxy.sync(deviceIds, mode.getValue());
            KvStoreException.mappingErrorCode(status, "sync failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "sync remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "sync remote error");
        }
    }

    /**
     * Uses the same argument rules as sync. The caller's callback is wrapped in a
     * SyncCallbackBinderImpl so the service can call back across processes for this one request.
     */
    @Override
    public void syncWithCallback(List<String> deviceIds, SyncMode mode, SyncCallback callback) throws KvStoreException {
        if (Objects.isNull(deviceIds) || Objects.isNull(mode) || deviceIds.isEmpty()) {
            RSLog.e(TAG, "sync invalid param");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "sync invalid param.");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "sync proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "sync proxy is null.");
        }
        // A fresh binder is built on each call and this class keeps no reference to it, so nothing
        // here can cancel or reuse it later.
        SyncCallbackBinderImpl binder = new SyncCallbackBinderImpl(callback);
        try {
            int status = proxy.syncWithCallback(deviceIds, mode.getValue(), binder);
            KvStoreException.mappingErrorCode(status, "sync failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "sync remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "sync remote error");
        }
    }

    /**
     * Hands the service a callback binder for sync results on this store. The binder is created
     * per call and not kept locally, so removal goes through unRegisterSyncCallback, which takes
     * no argument.
     */
    @Override
    public void registerSyncCallback(SyncCallback callback) throws KvStoreException {
        if (Objects.isNull(callback)) {
            RSLog.e(TAG, "registerSyncCallback callback is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "registerSyncCallback callback is null.");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "registerSyncCallback proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "registerSyncCallback proxy is null.");
        }
        SyncCallbackBinderImpl binder = new SyncCallbackBinderImpl(callback);
        try {
            int status = proxy.registerSyncCallback(binder);
            KvStoreException.mappingErrorCode(status, "registerSyncCallback failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "registerSyncCallback remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "registerSyncCallback remote error");
        }
    }

    @Override
    public void unRegisterSyncCallback() throws KvStoreException {
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "unRegisterSyncCallback proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "unRegisterSyncCallback proxy is null.");
        }
        try {
            int status = proxy.unRegisterSyncCallback();
            KvStoreException.mappingErrorCode(status, "unRegisterSyncCallback failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "unRegisterSyncCallback remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "unRegisterSyncCallback remote error");
        }
    }

    /**
     * Adds observer for changes of subscribeType. The same observer subscribed under two types
     * ends up in two separate managers.
     */
    @Override
    public void subscribe(final SubscribeType subscribeType, KvStoreObserver observer) throws KvStoreException {
        RSLog.i(TAG, "subscribe start.");
        if (Objects.isNull(subscribeType) || Objects.isNull(observer)) {
            RSLog.e(TAG, "subscribe subscribeType or observer is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT,
                    "subscribe subscribeType or observer is null.");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "subscribe proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "subscribe proxy is null.");
        }
        // computeIfAbsent creates the manager only on the first subscription of a type. The proxy
        // and the shared map are passed into addKvStoreSubscribe, so the service registration and
        // any later change to the map happen inside the manager.
        multiSubscribeMap.computeIfAbsent(subscribeType, key -> new KvStoreMultiSubscribeManager(subscribeType))
                .addKvStoreSubscribe(observer, proxy, multiSubscribeMap);
    }

    /**
     * No type is given, so the observer is offered for removal to the manager of every subscribed
     * type.
     */
    @Override
    public void unSubscribe(KvStoreObserver observer) throws KvStoreException {
        if (Objects.isNull(observer)) {
            RSLog.e(TAG, "unSubscribe subscribeType or observer is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT,
                    "unSubscribe subscribeType or observer is null.");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "unSubscribe proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "unSubscribe proxy is null.");
        }
        // ConcurrentHashMap.forEach is weakly consistent and does not throw
        // ConcurrentModificationException, so the traversal continues even if a manager changes
        // the map it is being handed.
        multiSubscribeMap.forEach(
                (subscribeType, manager) -> manager.removeKvStoreSubscribe(observer, proxy, multiSubscribeMap));
    }

    /**
     * Removes the data held for one remote device. Only null is rejected locally, and an empty id
     * is left for the service status to judge.
     */
    @Override
    public void removeDeviceData(String deviceId) throws KvStoreException {
        if (Objects.isNull(deviceId)) {
            RSLog.e(TAG, "removeDeviceData deviceId is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "removeDeviceData deviceId is null.");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "removeDeviceData proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "removeDeviceData proxy is null.");
        }
        try {
            int status = proxy.removeDeviceData(deviceId);
            KvStoreException.mappingErrorCode(status, "removeDeviceData failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "removeDeviceData remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "removeDeviceData remote error");
        }
    }

    @Override
    public void putBatch(List<Entry> entries) throws KvStoreException {
        // Size limits are checked before the proxy. For example, 128 entries pass while 129 fail
        // with INVALID_ARGUMENT. Individual entries are not validated in this method.
        if (TextUtils.isListEmpty(entries)) {
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "entries is empty.");
        }
        if (entries.size() > 128) {
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "entries is larger than 128");
        }
        if (Objects.isNull(this.proxy)) {
            RSLog.e(TAG, "putBatch proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putInt proxy is null");
        }
        try {
            int status;
            // The threshold is applied to the size of the whole list, not of each entry. So many
            // small entries can still take the shared-memory path as one region.
            int allSize = SharedMemoryHelper.getBytesSize(entries);
            boolean isLarge = SharedMemoryHelper.isLarge(allSize);
            if (!isLarge) {
                // Small batches are wrapped in an EntryList and sent inside the binder transaction
                // itself.
                EntryList entryList = new EntryList(entries);
                status = this.proxy.putBatch(entryList);
            } else {
                // The computed size is logged only when shared memory is used, which helps relate
                // a failing large write to its payload size.
                RSLog.i(TAG, "size=" + allSize);
                // All entries are written into one region named "DevHwDDMPBatch" and sized by the
                // earlier getBytesSize call. putBatchSm receives only the region.
                SharedMemoryHelper helper = new SharedMemoryHelper("DevHwDDMPBatch", allSize);
                helper.writeEntryList(entries);
                try {
                    status = this.proxy.putBatchSm(helper.getSharedMemory());
                } finally {
                    // Released in finally so the region is freed even when putBatchSm throws
                    // RemoteException, before that becomes IPC_ERROR.
                    helper.releaseMemory();
                }
            }
            KvStoreException.mappingErrorCode(status, "putBatch failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "putBatch remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "putBatch remote error ");
        }
    }

    /**
     * Uses the same 1 to 128 count limit as putBatch, but keys are always sent directly as a list,
     * with no shared-memory path and no per-key validation here.
     */
    @Override
    public void deleteBatch(List<String> keys) throws KvStoreException {
        if (TextUtils.isListEmpty(keys)) {
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "keys is empty.");
        }
        if (keys.size() > 128) {
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "keys is larger than 128");
        }
        if (Objects.isNull(this.proxy)) {
            RSLog.e(TAG, "deleteBatch proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "deleteBatch proxy is null");
        }
        try {
            int status = this.proxy.deleteBatch(keys);
            KvStoreException.mappingErrorCode(status, "deleteBatch failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "deleteBatch remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "deleteBatch remote error ");
        }
    }

    /**
     * Transaction control is pure forwarding. This class holds no transaction state, so start,
     * commit and rollback ordering is enforced only by the statuses the service returns.
     */
    @Override
    public void startTransaction() throws KvStoreException {
        if (Objects.isNull(this.proxy)) {
            RSLog.e(TAG, "startTransaction proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "startTransaction proxy is null");
        }
        try {
            int status = this.proxy.startTransaction();
            KvStoreException.mappingErrorCode(status, "startTransaction failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "startTransaction remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "startTransaction remote error ");
        }
    }

    /**
     * Forwards commit with no local check that startTransaction was called first.
     */
    @Override
    public void commit() throws KvStoreException {
        if (Objects.isNull(this.proxy)) {
            RSLog.e(TAG, "commit proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "commit proxy is null");
        }
        try {
            int status = this.proxy.commit();
            KvStoreException.mappingErrorCode(status, "commit failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "commit remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "commit remote error ");
        }
    }

    /**
     * Forwards rollback with no local check that a transaction is open.
     */
    @Override
    public void rollback() throws KvStoreException {
        if (Objects.isNull(this.proxy)) {
            RSLog.e(TAG, "rollback proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "rollback proxy is null");
        }
        try {
            int status = this.proxy.rollback();
            KvStoreException.mappingErrorCode(status, "rollback failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "rollback remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "rollback remote error ");
        }
    }

    /**
     * Passes the flag straight to the service. No local state records whether sync is enabled.
     */
    @Override
    public void enableSync(boolean enabled) throws KvStoreException {
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "enableSync proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "enableSync proxy is null.");
        }
        try {
            int status = proxy.enableSync(enabled);
            KvStoreException.mappingErrorCode(status, "enableSync failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "enableSync remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "enableSync remote error");
        }
    }

    @Override
    public void setSyncRange(List<String> localLabels, List<String> remoteSupportLabels) throws KvStoreException {
        // All four conditions are evaluated left to right with short-circuit ||, so each list is
        // null-checked before isEmpty. An empty label list is rejected like a null one.
        if (Objects.isNull(localLabels)
                || localLabels.isEmpty()
                || Objects.isNull(remoteSupportLabels)
                || remoteSupportLabels.isEmpty()) {
            RSLog.e(TAG, "setSyncRange localLabels or supportRemoteLabels is invalid");
            throw new KvStoreException(
                    KvStoreErrorCode.INVALID_ARGUMENT, "setSyncRange localLabels or supportRemoteLabels is invalid");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "setSyncRange proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "setSyncRange proxy is null.");
        }
        try {
            int status = proxy.setSyncRange(localLabels, remoteSupportLabels);
            KvStoreException.mappingErrorCode(status, "setSyncRange failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "setSyncRange remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "setSyncRange remote error");
        }
    }

    /**
     * Throws StoreException instead of KvStoreException. The int from the service is used as an
     * index into SecurityLevel.values(), so it maps by declaration order. For example, 0 selects
     * the first declared constant, and reordering the enum changes what each code means.
     */
    @Override
    public SecurityLevel getSecurityLevel() throws StoreException {
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "setSyncRange proxy is null");
            throw new StoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "proxy is null.");
        }
        try {
            return SecurityLevel.values()[proxy.getSecurityLevel()];
        } catch (RemoteException e) {
            RSLog.e(TAG, "getSecurityLevel remote error " + e.getMessage());
            throw new StoreException(KvStoreErrorCode.IPC_ERROR, e);
        } catch (IndexOutOfBoundsException e) {
            RSLog.e(TAG, "getSecurityLevel out of bounds error " + e.getMessage());
            throw new StoreException(KvStoreErrorCode.INVALID_VALUE_TYPE, e);
        }
    }
}

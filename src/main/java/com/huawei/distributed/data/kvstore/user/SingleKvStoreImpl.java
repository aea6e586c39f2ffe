/*
 * Client-side single key-value store that forwards reads, writes, sync, subscription and
 * transaction calls to a binder proxy, and turns their outcomes into KvStoreException or
 * StoreException. Most methods follow the same path: validate the arguments, check that the proxy
 * is present, make one remote call, then convert the returned status. Every caught RemoteException
 * becomes IPC_ERROR. Writes whose combined key and value size SharedMemoryHelper judges large go
 * through a shared memory region instead of the binder parcel. Observers are grouped per
 * SubscribeType in a concurrent map of managers, which subscribe fills and unSubscribe walks.
 */
package com.huawei.distributed.data.kvstore.user;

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
 * Holds no lock of its own. The proxy and store id are assigned only in the constructor, and the
 * only mutable shared state is the subscription map, so ordering between concurrent remote calls
 * is left to the service.
 */
public class SingleKvStoreImpl implements SingleKvStore {
    private static final String TAG = "SingleKvStoreImpl";
    /**
     * Returned as is by getStoreId; no method in this class sends it to the service.
     */
    private String storeId;
    /**
     * May be null, because the constructor does not reject it; each operation that needs it checks
     * for null and throws SERVER_UNAVAILABLE instead of failing with a NullPointerException.
     */
    private IKvStoreBinder proxy;
    /**
     * One KvStoreMultiSubscribeManager per SubscribeType. It is a ConcurrentHashMap because the
     * map itself is handed into the managers' add and remove calls, including while unSubscribe is
     * iterating it.
     */
    private Map<SubscribeType, KvStoreMultiSubscribeManager> multiSubscribeMap = new ConcurrentHashMap<>();

    /**
     * Performs no validation and no remote call; a null proxy or id is accepted here and only
     * surfaces when an operation is invoked.
     */
    public SingleKvStoreImpl(IKvStoreBinder proxy, String storeId) {
        this.proxy = proxy;
        this.storeId = storeId;
    }

    @Override
    public String getStoreId() throws KvStoreException {
        // Answers from the field without a remote call, so it works even when the proxy is null,
        // despite the declared exception.
        return this.storeId;
    }

    @Override
    public void putBoolean(String key, boolean value) throws KvStoreException {
        // The key is validated before the proxy check, so a bad key yields the TextUtils failure
        // even when the service is unavailable.
        TextUtils.assertKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "putBoolean proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putBoolean proxy is null.");
        }
        // Booleans are stored as INT entries, true as 1 and false as 0, so they share storage and
        // type checks with putInt; reading the key back with getInt returns 1 or 0.
        putInt(key, value ? 1 : 0);
    }

    @Override
    public void putInt(String key, int value) throws KvStoreException {
        TextUtils.assertKey(key);
        int errorCode;
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "putInt proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putInt proxy is null");
        }
        try {
            // The status returned by the service is handed to mappingErrorCode, which decides
            // whether to throw. A KvStoreException thrown there is not a RemoteException, so it
            // passes the catch below and reaches the caller unchanged.
            errorCode = proxy.putInt(key, value);
            KvStoreException.mappingErrorCode(errorCode, "putInt failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "putInt remote error " + e.getMessage());
            // Only the log keeps the original exception's message; the thrown exception carries
            // the fixed IPC_ERROR code and text, without a cause.
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "putInt remote error ");
        }
    }

    @Override
    public void putFloat(String key, float value) throws KvStoreException {
        TextUtils.assertKey(key);
        int errorCode;
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "putFloat proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putFloat proxy is null");
        }
        try {
            // Same validate, check, call and map sequence as putInt, with the value sent as a
            // float.
            errorCode = proxy.putFloat(key, value);
            KvStoreException.mappingErrorCode(errorCode, "putFloat failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "putFloat remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "putFloat remote error ");
        }
    }

    @Override
    public void putDouble(String key, double value) throws KvStoreException {
        TextUtils.assertKey(key);
        int errorCode;
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "putDouble proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putDouble proxy is null");
        }
        try {
            // Same sequence as putInt, with the value sent as a double.
            errorCode = proxy.putDouble(key, value);
            KvStoreException.mappingErrorCode(errorCode, "putDouble failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "putDouble remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "putDouble remote error ");
        }
    }

    @Override
    public void putString(String key, String value) throws KvStoreException {
        TextUtils.assertKey(key);
        // The value limit of 4194303 is enforced before any proxy or memory work, so an oversized
        // value is rejected with INVALID_ARGUMENT even when the service is unavailable.
        if (!TextUtils.lenLessEqualThan(value, 4194303)) {
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "value null or too large");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "putString proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putString proxy is null");
        }
        SharedMemoryHelper helper;
        try {
            int errorCode;
            // Sizing uses the UTF-8 bytes, not the character count: for example, a value of "é" is
            // one char but two bytes, and the size is computed from the key plus those bytes.
            byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
            int totalSize = SharedMemoryHelper.getBytesSize(key, valueBytes);
            // The size threshold lives in SharedMemoryHelper; this method only chooses between the
            // parcel call and the shared memory call.
            boolean isLarge = SharedMemoryHelper.isLarge(totalSize);
            RSLog.d(TAG, "putString isLarge: " + isLarge);

            if (!isLarge) {
                // The small path sends the original String, not the encoded bytes computed above,
                // which were used only to decide the path.
                errorCode = proxy.putString(key, value);
            } else {
                // large payloads are passed through shared memory instead of the binder parcel
                helper = new SharedMemoryHelper("SinHwDDMPStr", totalSize);
                // The key is written before the value; this write order is the layout that
                // putStringSm receives in the region.
                helper.writeString(key);
                helper.writeString(value);
                // The region is released only after putStringSm ends, because the service reads
                // it during the call.
                try {
                    errorCode = proxy.putStringSm(helper.getSharedMemory());
                } finally {
                    helper.releaseMemory();
                }
            }
            // Both paths share this single status check, so the caller sees the same errors
            // whichever transport was used.
            KvStoreException.mappingErrorCode(errorCode, "putString failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "putString remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "putString remote error");
        }
    }

    @Override
    public void putByteArray(String key, byte[] value) throws KvStoreException {
        TextUtils.assertKey(key);
        // Unlike putString, the null and size checks are done inline on the array length: 4194303
        // bytes is accepted, while 4194304 bytes is rejected with INVALID_ARGUMENT.
        if (Objects.isNull(value) || value.length > 4194303) {
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "value null or too large");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "putByteArray proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putByteArray proxy is null");
        }
        try {
            int errorCode;
            // The total covers the key and the raw array, so a short array with a long key can
            // still take the shared memory path.
            int totalSize = SharedMemoryHelper.getBytesSize(key, value);
            boolean isLarge = SharedMemoryHelper.isLarge(totalSize);
            RSLog.d(TAG, "putByteArray isLarge: " + isLarge);
            SharedMemoryHelper helper;
            if (!isLarge) {
                errorCode = proxy.putByteArray(key, value);
            } else {
                // Uses a region name distinct from the string path, and the region is sized
                // exactly to the computed total.
                helper = new SharedMemoryHelper("SinHwwDDMPByte", totalSize);
                helper.writeString(key);
                // The array is written with writeByteArray instead of writeString, after the key,
                // and putByteArraySm receives that layout.
                helper.writeByteArray(value);
                try {
                    errorCode = proxy.putByteArraySm(helper.getSharedMemory());
                } finally {
                    // The release sits in finally, so the region is freed even when putByteArraySm
                    // throws a RemoteException; that exception is then converted to IPC_ERROR by
                    // the outer catch.
                    helper.releaseMemory();
                }
            }
            KvStoreException.mappingErrorCode(errorCode, "putByteArray failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "putByteArray remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "putByteArray remote error ");
        }
    }

    @Override
    public void delete(String key) throws KvStoreException {
        TextUtils.assertKey(key);
        int errorCode;
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "delete proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "delete proxy is null");
        }
        try {
            // The service's deleteKey status goes through mappingErrorCode like the other writes;
            // whether deleting a missing key is an error is decided by that status.
            errorCode = proxy.deleteKey(key);
            KvStoreException.mappingErrorCode(errorCode, "delete failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "delete remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "delete remote error ");
        }
    }

    @Override
    public boolean getBoolean(String key) throws KvStoreException {
        TextUtils.assertKey(key);
        // Reads the INT entry written by putBoolean and compares it with 1. An int stored by
        // putInt, such as 5, therefore reads as false, and a missing key throws KEY_NOT_FOUND
        // rather than returning false.
        return getInt(key) == 1;
    }

    @Override
    public int getInt(String key) throws KvStoreException {
        TextUtils.assertKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getInt proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getInt proxy is null.");
        }
        int errorCode;
        try {
            // The empty Entry is an out-parameter that the service fills; its value is read only
            // after a SUCCESS status.
            Entry entry = new Entry();
            // The requested ValueType is sent with the key, and a mismatch comes back as the
            // INVALID_VALUE_TYPE status handled below.
            errorCode = proxy.getEntry(entry, key, ValueType.INT.getType());
            if (errorCode == KvStoreErrorCode.SUCCESS.getErrorCode()) {
                return entry.getValue().getInt();
            } else if (errorCode == KvStoreErrorCode.KEY_NOT_FOUND.getErrorCode()) {
                // A missing key is thrown without an error log, unlike the other failure branches.
                throw new KvStoreException(KvStoreErrorCode.KEY_NOT_FOUND, "getInt key not found.");
            } else if (errorCode == KvStoreErrorCode.INVALID_ARGUMENT.getErrorCode()) {
                RSLog.e(TAG, "getInt invalid argument");
                throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "getInt invalid argument.");
            } else if (errorCode == KvStoreErrorCode.INVALID_VALUE_TYPE.getErrorCode()) {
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

    @Override
    public float getFloat(String key) throws KvStoreException {
        TextUtils.assertKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getFloat proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getFloat proxy is null.");
        }
        int errorCode;
        try {
            Entry entry = new Entry();
            // Same status ladder as getInt, with the FLOAT type requested and the value read with
            // getFloat.
            errorCode = proxy.getEntry(entry, key, ValueType.FLOAT.getType());
            if (errorCode == KvStoreErrorCode.SUCCESS.getErrorCode()) {
                return entry.getValue().getFloat();
            } else if (errorCode == KvStoreErrorCode.KEY_NOT_FOUND.getErrorCode()) {
                throw new KvStoreException(KvStoreErrorCode.KEY_NOT_FOUND, "getFloat key not found.");
            } else if (errorCode == KvStoreErrorCode.INVALID_ARGUMENT.getErrorCode()) {
                RSLog.e(TAG, "getFloat invalid argument");
                throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "getFloat invalid argument.");
            } else if (errorCode == KvStoreErrorCode.INVALID_VALUE_TYPE.getErrorCode()) {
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

    @Override
    public double getDouble(String key) throws KvStoreException {
        TextUtils.assertKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getDouble proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getDouble proxy is null.");
        }
        int errorCode;
        try {
            Entry entry = new Entry();
            // Same status ladder as getInt, with the DOUBLE type requested.
            errorCode = proxy.getEntry(entry, key, ValueType.DOUBLE.getType());
            if (errorCode == KvStoreErrorCode.SUCCESS.getErrorCode()) {
                return entry.getValue().getDouble();
            } else if (errorCode == KvStoreErrorCode.KEY_NOT_FOUND.getErrorCode()) {
                throw new KvStoreException(KvStoreErrorCode.KEY_NOT_FOUND, "getDouble key not found.");
            } else if (errorCode == KvStoreErrorCode.INVALID_ARGUMENT.getErrorCode()) {
                RSLog.e(TAG, "getDouble invalid argument");
                throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "getDouble invalid argument.");
            } else if (errorCode == KvStoreErrorCode.INVALID_VALUE_TYPE.getErrorCode()) {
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

    @Override
    public String getString(String key) throws KvStoreException {
        TextUtils.assertKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getString proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getString proxy is null.");
        }
        int errorCode;
        try {
            Entry entry = new Entry();
            // Requests the STRING type. Unlike the numeric getters, this ladder also maps
            // DATA_TOO_LARGE, because a string value can exceed what a single Entry reply carries.
            errorCode = proxy.getEntry(entry, key, ValueType.STRING.getType());
            if (errorCode == KvStoreErrorCode.SUCCESS.getErrorCode()) {
                return entry.getValue().getString();
            } else if (errorCode == KvStoreErrorCode.KEY_NOT_FOUND.getErrorCode()) {
                throw new KvStoreException(KvStoreErrorCode.KEY_NOT_FOUND, "getString key not found.");
            } else if (errorCode == KvStoreErrorCode.INVALID_ARGUMENT.getErrorCode()) {
                RSLog.e(TAG, "getString invalid argument");
                throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "getString invalid argument.");
            } else if (errorCode == KvStoreErrorCode.DATA_TOO_LARGE.getErrorCode()) {
                RSLog.e(TAG, "getEntries data is too large use result set please");
                throw new KvStoreException(KvStoreErrorCode.DATA_TOO_LARGE, "data is too large use result set please");
            } else if (errorCode == KvStoreErrorCode.INVALID_VALUE_TYPE.getErrorCode()) {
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

    @Override
    public byte[] getByteArray(String key) throws KvStoreException {
        TextUtils.assertKey(key);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getByteArray proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getByteArray proxy is null.");
        }
        int errorCode;
        try {
            Entry entry = new Entry();
            // Requests BYTE_ARRAY. The branches are ordered differently from getString, but each
            // compares a distinct code, so the order does not change the outcome.
            errorCode = proxy.getEntry(entry, key, ValueType.BYTE_ARRAY.getType());
            if (errorCode == KvStoreErrorCode.SUCCESS.getErrorCode()) {
                return entry.getValue().getByteArray();
            } else if (errorCode == KvStoreErrorCode.KEY_NOT_FOUND.getErrorCode()) {
                throw new KvStoreException(KvStoreErrorCode.KEY_NOT_FOUND, "getByteArray key not found.");
            } else if (errorCode == KvStoreErrorCode.DATA_TOO_LARGE.getErrorCode()) {
                RSLog.e(TAG, "getEntries data is too large use result set please");
                throw new KvStoreException(KvStoreErrorCode.DATA_TOO_LARGE, "data is too large use result set please");
            } else if (errorCode == KvStoreErrorCode.INVALID_ARGUMENT.getErrorCode()) {
                RSLog.e(TAG, "getByteArray invalid argument");
                throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "getByteArray invalid argument.");
            } else if (errorCode == KvStoreErrorCode.INVALID_VALUE_TYPE.getErrorCode()) {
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

    @Override
    public List<Entry> getEntries(String keyPrefix) throws KvStoreException {
        // Unlike the single-key methods, the prefix may be empty.
        TextUtils.assertKeyMayEmpty(keyPrefix);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getEntries proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getEntries proxy is null.");
        }
        int errorCode;
        try {
            EntryList entryList = new EntryList();
            // The EntryList is filled by the service as an out-parameter, in the same way as Entry
            // in the single-key getters.
            errorCode = proxy.getEntries(entryList, keyPrefix);
            if (errorCode == KvStoreErrorCode.SUCCESS.getErrorCode()) {
                List<Entry> entries = entryList.getEntries();
                // A success with no list still yields an empty list, so callers never receive null
                // from this method.
                return entries == null ? new ArrayList<>() : entries;
            } else if (errorCode == KvStoreErrorCode.KEY_NOT_FOUND.getErrorCode()) {
                // A prefix with no matches returns an empty list, whereas the single-key getters
                // throw KEY_NOT_FOUND for a missing key.
                return new ArrayList<>();
            } else if (errorCode == KvStoreErrorCode.DATA_TOO_LARGE.getErrorCode()) {
                RSLog.e(TAG, "getEntries data is too large use result set please");
                // When the matches are too many to return in one reply, the caller is told to use
                // getResultSet for the same prefix.
                throw new KvStoreException(KvStoreErrorCode.DATA_TOO_LARGE, "data is too large use result set please");
            } else if (errorCode == KvStoreErrorCode.INVALID_ARGUMENT.getErrorCode()) {
                RSLog.e(TAG, "getEntries invalid argument");
                throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "getEntries invalid argument.");
            } else if (errorCode == KvStoreErrorCode.INVALID_VALUE_TYPE.getErrorCode()) {
                RSLog.e(TAG, "invalid value type.");
                throw new KvStoreException(KvStoreErrorCode.INVALID_VALUE_TYPE, "invalid value type.");
            } else {
                RSLog.e(TAG, "getEntries db error");
                throw new KvStoreException(KvStoreErrorCode.DB_ERROR, "getEntries db error.");
            }
        } catch (RemoteException e) {
            RSLog.e(TAG, "getEntries remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getEntries remote error.");
        }
    }

    @Override
    public KvStoreResultSet getResultSet(String keyPrefix) throws KvStoreException {
        TextUtils.assertKeyMayEmpty(keyPrefix);
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "getResultSet proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "getResultSet proxy is null.");
        }

        IKvStoreResultSetBinder resultSet;
        try {
            // Only the remote call is inside the try, so a null reply is handled separately below
            // as a DB_ERROR rather than an IPC_ERROR.
            resultSet = proxy.getResultSet(keyPrefix);
        } catch (RemoteException e) {
            RSLog.e(TAG, "getResultSet remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "getResultSet remote error.");
        }

        // The remote call succeeded, but the service gave no result set binder, which is reported
        // as a database failure.
        if (Objects.isNull(resultSet)) {
            RSLog.e(TAG, "getResultSet kvStoreResultSetProxy is null");
            throw new KvStoreException(KvStoreErrorCode.DB_ERROR, "getResultSet kvStoreResultSetProxy is null.");
        }
        // The wrapper keeps the binder so that closeResultSet can later pull it back out and hand
        // it to the service.
        return new KvStoreResultSetImpl(resultSet);
    }

    @Override
    public void closeResultSet(KvStoreResultSet resultSet) throws KvStoreException {
        // The result set is checked before the proxy, so a null argument reports INVALID_ARGUMENT
        // even when the service is unavailable.
        if (Objects.isNull(resultSet)) {
            RSLog.e(TAG, "closeResultSet resultSet is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "closeResultSet resultSet is null.");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "closeResultSet proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "closeResultSet proxy is null.");
        }
        IKvStoreResultSetBinder resultSetProxy = null;
        // Only this class's own implementation carries a binder. A result set of any other
        // KvStoreResultSet type leaves resultSetProxy null, and that null is what is sent to the
        // service.
        if (resultSet instanceof KvStoreResultSetImpl) {
            resultSetProxy = ((KvStoreResultSetImpl) resultSet).getKvStoreResultSetProxy();
        }
        int errorCode;
        try {
            errorCode = proxy.closeResultSet(resultSetProxy);
            KvStoreException.mappingErrorCode(errorCode, "closeResultSet failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "closeResultSet remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "closeResultSet remote error");
        }
    }

    @Override
    public void sync(List<String> deviceIds, SyncMode mode) throws KvStoreException {
        // Requires a non-null mode and a non-null, non-empty device list; the individual device id
        // strings are not checked here.
        if (Objects.isNull(deviceIds) || Objects.isNull(mode) || deviceIds.isEmpty()) {
            RSLog.e(TAG, "sync invalid param");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "sync invalid param.");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "sync proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "sync proxy is null.");
        }
        int errorCode;
        try {
            // The enum's numeric value is sent, not the enum itself; the call returns the
            // service's status, and any sync progress is not reported to this method.
            errorCode = proxy.sync(deviceIds, mode.getValue());
            KvStoreException.mappingErrorCode(errorCode, "sync failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "sync remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "sync remote error");
        }
    }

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
        int errorCode;
        // The callback is not null-checked here, unlike in registerSyncCallback; it is wrapped in
        // a new binder object for this single call.
        SyncCallbackBinderImpl syncCallbackBinder = new SyncCallbackBinderImpl(callback);
        try {
            errorCode = proxy.syncWithCallback(deviceIds, mode.getValue(), syncCallbackBinder);
            KvStoreException.mappingErrorCode(errorCode, "sync failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "sync remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "sync remote error");
        }
    }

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
        int errorCode;
        // Each registration creates a new wrapper, so registering twice sends two distinct binder
        // objects to the service.
        SyncCallbackBinderImpl syncCallbackBinder = new SyncCallbackBinderImpl(callback);
        try {
            errorCode = proxy.registerSyncCallback(syncCallbackBinder);
            KvStoreException.mappingErrorCode(errorCode, "registerSyncCallback failed");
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
        int errorCode;
        try {
            // Takes no argument, so it does not identify which wrapper to remove; what it removes
            // is decided by the service.
            errorCode = proxy.unRegisterSyncCallback();
            KvStoreException.mappingErrorCode(errorCode, "unRegisterSyncCallback failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "unRegisterSyncCallback remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "unRegisterSyncCallback remote error");
        }
    }

    @Override
    public void subscribe(SubscribeType subscribeType, KvStoreObserver observer) throws KvStoreException {
        if (Objects.isNull(subscribeType) || Objects.isNull(observer)) {
            RSLog.e(TAG, "subscribe subscribeType or observer is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "subscribe subscribeType or observer is null.");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "subscribe proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "subscribe proxy is null.");
        }
        // computeIfAbsent creates at most one manager per subscribe type, even when subscribe is
        // called concurrently for the same type.
        KvStoreMultiSubscribeManager kvStoreMultiSubscribeManager = multiSubscribeMap
                .computeIfAbsent(subscribeType, key -> new KvStoreMultiSubscribeManager(subscribeType));
        // The proxy and the whole map are passed to the manager, which performs the remote
        // subscription; no status is checked here.
        kvStoreMultiSubscribeManager.addKvStoreSubscribe(observer, proxy, multiSubscribeMap);
    }

    @Override
    public void unSubscribe(KvStoreObserver observer) throws KvStoreException {
        if (Objects.isNull(observer)) {
            RSLog.e(TAG, "unSubscribe subscribeType or observer is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "unSubscribe subscribeType or observer is null.");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "unSubscribe proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "unSubscribe proxy is null.");
        }
        // The observer is not tied to a type here, so every manager is asked to remove it. The
        // map's iteration stays valid even if those calls change the map.
        multiSubscribeMap.forEach((subscribeType, kvStoreMultiSubscribeManager) -> kvStoreMultiSubscribeManager
                .removeKvStoreSubscribe(observer, proxy, multiSubscribeMap));
    }

    @Override
    public void removeDeviceData(String deviceId) throws KvStoreException {
        // Only null is rejected; an empty device id is passed on to the service.
        if (Objects.isNull(deviceId)) {
            RSLog.e(TAG, "removeDeviceData deviceId is null");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "removeDeviceData deviceId is null.");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "removeDeviceData proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "removeDeviceData proxy is null.");
        }
        int errorCode;
        try {
            errorCode = proxy.removeDeviceData(deviceId);
            KvStoreException.mappingErrorCode(errorCode, "removeDeviceData failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "removeDeviceData remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "removeDeviceData remote error");
        }
    }

    @Override
    public void putBatch(List<Entry> entries) throws KvStoreException {
        // An empty or null list is rejected before the size check, so the accepted range is 1 to
        // 128 entries.
        if (TextUtils.isListEmpty(entries)){
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "entries is empty.");
        }
        // For example, 128 entries pass, while 129 throw INVALID_ARGUMENT before the proxy is
        // consulted.
        if(entries.size() > 128){
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "entries is larger than 128");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "putBatch proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "putInt proxy is null");
        }
        try {
            int errorCode;
            // The size is computed over the whole list, so many small entries together can still
            // take the shared memory path.
            int totalSize = SharedMemoryHelper.getBytesSize(entries);
            boolean isLarge = SharedMemoryHelper.isLarge(totalSize);
            RSLog.i(TAG, "size=" + totalSize);
            SharedMemoryHelper helper;
            if (!isLarge) {
                // The small path wraps the list in an EntryList so it can travel in the binder
                // parcel.
                EntryList entryList = new EntryList(entries);
                errorCode = proxy.putBatch(entryList);
            } else {
                helper = new SharedMemoryHelper("SinHwDDMPBatch", totalSize);
                // The large path serialises every entry into one region, which is released in the
                // finally block whether putBatchSm returns or throws.
                helper.writeEntryList(entries);
                try {
                    errorCode = proxy.putBatchSm(helper.getSharedMemory());
                } finally {
                    helper.releaseMemory();
                }
            }
            KvStoreException.mappingErrorCode(errorCode, "putBatch failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "putBatch remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "putBatch remote error ");
        }

    }

    @Override
    public void deleteBatch(List<String> keys) throws KvStoreException {
        // Same limits as putBatch: 1 to 128 keys.
        if (TextUtils.isListEmpty(keys)){
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "keys is empty.");
        }
        if(keys.size() > 128){
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "keys is larger than 128");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "deleteBatch proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "deleteBatch proxy is null");
        }
        int errorCode;
        try {
            // There is no shared memory path here, and the keys are not passed through assertKey,
            // so validation of each key is left to the service.
            errorCode = proxy.deleteBatch(keys);
            KvStoreException.mappingErrorCode(errorCode, "deleteBatch failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "deleteBatch remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "deleteBatch remote error ");
        }
    }

    @Override
    public void startTransaction() throws KvStoreException {
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "startTransaction proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "startTransaction proxy is null");
        }
        int errorCode;
        try {
            // Transaction state is not tracked on this side; calling commit or rollback without a
            // start, or starting twice, is judged only by the status the service returns.
            errorCode = proxy.startTransaction();
            KvStoreException.mappingErrorCode(errorCode, "startTransaction failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "startTransaction remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "startTransaction remote error ");
        }

    }

    @Override
    public void commit() throws KvStoreException {
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "commit proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "commit proxy is null");
        }
        int errorCode;
        try {
            // Finishes the transaction begun with startTransaction; any failure status goes
            // through mappingErrorCode.
            errorCode = proxy.commit();
            KvStoreException.mappingErrorCode(errorCode, "commit failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "commit remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "commit remote error ");
        }
    }

    @Override
    public void rollback() throws KvStoreException {
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "rollback proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "rollback proxy is null");
        }
        int errorCode;
        try {
            // Discards the transaction begun with startTransaction; there is no client-side record
            // to clear.
            errorCode = proxy.rollback();
            KvStoreException.mappingErrorCode(errorCode, "rollback failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "rollback remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "rollback remote error ");
        }
    }

    @Override
    public void enableSync(boolean enabled) throws KvStoreException {
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "enableSync proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "enableSync proxy is null");
        }
        int errorCode;
        try {
            // The flag is sent as given, and the same call both enables and disables sync.
            errorCode = proxy.enableSync(enabled);
            KvStoreException.mappingErrorCode(errorCode, "enableSync failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "enableSync remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "enableSync remote error");
        }
    }

    @Override
    public void setSyncRange(List<String> localLabels, List<String> remoteSupportLabels) throws KvStoreException {
        // Both label lists must be non-null and non-empty; the label strings themselves are not
        // inspected.
        if (Objects.isNull(localLabels)
                || localLabels.isEmpty()
                || Objects.isNull(remoteSupportLabels)
                || remoteSupportLabels.isEmpty()) {
            RSLog.e(TAG, "setSyncRange localLabels or supportRemoteLabels is invalid");
            throw new KvStoreException(KvStoreErrorCode.INVALID_ARGUMENT, "setSyncRange localLabels or supportRemoteLabels is invalid");
        }
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "setSyncRange proxy is null");
            throw new KvStoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "setSyncRange proxy is null.");
        }
        int errorCode;
        try {
            errorCode = proxy.setSyncRange(localLabels, remoteSupportLabels);
            KvStoreException.mappingErrorCode(errorCode, "setSyncRange failed");
        } catch (RemoteException e) {
            RSLog.e(TAG, "setSyncRange remote error " + e.getMessage());
            throw new KvStoreException(KvStoreErrorCode.IPC_ERROR, "setSyncRange remote error");
        }

    }

    @Override
    public SecurityLevel getSecurityLevel() throws StoreException {
        if (Objects.isNull(proxy)) {
            RSLog.e(TAG, "setSyncRange proxy is null");
            throw new StoreException(KvStoreErrorCode.SERVER_UNAVAILABLE, "proxy is null.");
        }
        try {
            // the service returns the ordinal of the security level
            int level = proxy.getSecurityLevel();
            // The value indexes the enum constants directly: for example, 0 gives the first
            // declared SecurityLevel. A negative value, or one at least as large as the number of
            // constants, throws ArrayIndexOutOfBoundsException.
            return SecurityLevel.values()[level];
        } catch (RemoteException e) {
            RSLog.e(TAG, "getSecurityLevel remote error " + e.getMessage());
            throw new StoreException(KvStoreErrorCode.IPC_ERROR, e);
        } catch (IndexOutOfBoundsException e) {
            RSLog.e(TAG, "getSecurityLevel out of bounds error " + e.getMessage());
            throw new StoreException(KvStoreErrorCode.INVALID_VALUE_TYPE, e);
        }
    }
}

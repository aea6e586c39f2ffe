/*
 * Stand-in for the platform's distributed data service (the system service behind IKvManagerBinder)
 * and for the one paired device it links this device with: a watch when this device is a phone, a
 * phone when it is a watch (ro.build.characteristics). Stores are kept in memory; the paired device
 * holds its own copy of each store, which outlives the local store. sync pushes this device's unsent
 * changes to the paired copy and pulls the paired copy's differences in, telling the subscribed
 * observers in one ChangeNotification; a store opened with autoSync does both on every change.
 * The app reaches it through getInstance() (KvManagerFactory); runs and tests play the paired device
 * with pairedPut, pairedDelete and pairedCopy.
 */
package com.huawei.distributed.data.service;

import android.os.RemoteException;
import android.os.SharedMemory;
import android.system.ErrnoException;
import android.util.Log;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.distributed.data.callback.IDeviceChangeCallbackBinder;
import com.huawei.distributed.data.callback.IKvStoreCorruptionObserverBinder;
import com.huawei.distributed.data.callback.IKvStoreObserverBinder;
import com.huawei.distributed.data.callback.ISyncCallbackBinder;
import com.huawei.distributed.data.kvstore.common.ChangeNotification;
import com.huawei.distributed.data.kvstore.common.DeviceInfo;
import com.huawei.distributed.data.kvstore.common.DeviceInfoList;
import com.huawei.distributed.data.kvstore.common.Entry;
import com.huawei.distributed.data.kvstore.common.EntryList;
import com.huawei.distributed.data.kvstore.common.KvStoreErrorCode;
import com.huawei.distributed.data.kvstore.common.Options;
import com.huawei.distributed.data.kvstore.common.Value;
import com.huawei.distributed.data.kvstore.common.ValueType;
import com.huawei.distributed.data.utils.SharedMemoryHelper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class DistributedDataService extends IKvManagerBinder.Stub {
    public static final String PAIRED_DEVICE_ID = "paired_device";

    private static final String TAG = "DistributedDataService";

    private static final int SUCCESS = KvStoreErrorCode.SUCCESS.getErrorCode();
    private static final int IPC_ERROR = KvStoreErrorCode.IPC_ERROR.getErrorCode();
    private static final int INVALID_ARGUMENT = KvStoreErrorCode.INVALID_ARGUMENT.getErrorCode();
    private static final int STORE_NOT_FOUND = KvStoreErrorCode.STORE_NOT_FOUND.getErrorCode();
    private static final int STORE_NOT_OPEN = KvStoreErrorCode.STORE_NOT_OPEN.getErrorCode();
    private static final int ALREADY_SUBSCRIBE = KvStoreErrorCode.STORE_ALREADY_SUBSCRIBE.getErrorCode();
    private static final int NOT_SUBSCRIBE = KvStoreErrorCode.STORE_NOT_SUBSCRIBE.getErrorCode();
    private static final int KEY_NOT_FOUND = KvStoreErrorCode.KEY_NOT_FOUND.getErrorCode();
    private static final int DEVICE_NOT_FOUND = KvStoreErrorCode.DEVICE_NOT_FOUND.getErrorCode();
    private static final int INVALID_VALUE_TYPE = KvStoreErrorCode.INVALID_VALUE_TYPE.getErrorCode();

    /**
     * sync mode numbers; SyncMode.PUSH_PULL (2) does both
     */
    private static final int PUSH_ONLY = 0;
    private static final int PULL_ONLY = 1;

    private static DistributedDataService sInstance;

    private final DeviceInfo localDevice;

    private final DeviceInfo pairedDevice;

    private final Map<String, Store> stores = new HashMap<>();

    private final Map<String, TreeMap<String, Value>> pairedCopies = new ConcurrentHashMap<>();

    private DistributedDataService() {
        boolean isWatch = "watch".equals(SystemPropertiesEx.get("ro.build.characteristics", "default"));
        localDevice = new DeviceInfo("local_device", isWatch ? "WATCH" : "PHONE");
        pairedDevice = new DeviceInfo(PAIRED_DEVICE_ID, isWatch ? "PHONE" : "WATCH");
    }

    public static synchronized DistributedDataService getInstance() {
        if (sInstance == null) {
            sInstance = new DistributedDataService();
        }
        return sInstance;
    }

    /**
     * The paired device writes a string into its copy; an open autoSync store pulls it at once.
     */
    public void pairedPut(String storeId, String key, String value) {
        TreeMap<String, Value> paired = pairedData(storeId);
        synchronized (paired) {
            paired.put(key, new Value(ValueType.STRING, value.getBytes(StandardCharsets.UTF_8)));
        }
        pullIfAutoSync(storeId);
    }

    public void pairedDelete(String storeId, String key) {
        TreeMap<String, Value> paired = pairedData(storeId);
        synchronized (paired) {
            paired.remove(key);
        }
        pullIfAutoSync(storeId);
    }

    /**
     * @return the paired device's copy of the store as strings, sorted by key
     */
    public Map<String, String> pairedCopy(String storeId) {
        Map<String, String> copy = new TreeMap<>();
        snapshot(pairedData(storeId)).forEach((key, value) -> copy.put(key, value.getString()));
        return copy;
    }

    /**
     * Locks: a store's lock may be held while the service's or a paired copy's is taken, never
     * the other way round.
     */
    private TreeMap<String, Value> pairedData(String storeId) {
        return pairedCopies.computeIfAbsent(storeId, id -> new TreeMap<>());
    }

    private static TreeMap<String, Value> snapshot(TreeMap<String, Value> paired) {
        synchronized (paired) {
            return new TreeMap<>(paired);
        }
    }

    private synchronized Store findStore(String storeId) {
        return stores.get(storeId);
    }

    private void pullIfAutoSync(String storeId) {
        Store store = findStore(storeId);
        if (store != null) {
            synchronized (store) {
                if (store.syncsAutomatically()) {
                    store.pull();
                }
            }
        }
    }

    @Override
    public IKvStoreBinder getKvStore(Options options, String storeId) {
        Store store;
        synchronized (this) {
            store = stores.get(storeId);
            if (store == null) {
                if (!options.isCreateIfMissing()) {
                    return null;
                }
                store = new Store(storeId);
                stores.put(storeId, store);
            }
        }
        synchronized (store) {
            store.options = options;
            store.open = true;
        }
        return store;
    }

    @Override
    public int closeKvStore(String storeId) {
        Store store = findStore(storeId);
        if (store == null) {
            return STORE_NOT_FOUND;
        }
        synchronized (store) {
            store.open = false;
            store.observers.clear();
            store.syncCallback = null;
        }
        return SUCCESS;
    }

    /**
     * Drops this device's data of the store; the paired device keeps its copy. Handles to the
     * dropped store fail from now on.
     */
    @Override
    public int deleteKvStore(String storeId) {
        Store store;
        synchronized (this) {
            store = stores.remove(storeId);
        }
        if (store == null) {
            return STORE_NOT_FOUND;
        }
        synchronized (store) {
            store.open = false;
        }
        return SUCCESS;
    }

    /**
     * The strategy argument is ignored, and the list always holds exactly the one paired device.
     * The real service lists only the devices online at the time.
     */
    @Override
    public DeviceInfoList getConnectedDevicesInfo(int strategy) {
        return new DeviceInfoList(new ArrayList<>(Collections.singletonList(pairedDevice)));
    }

    @Override
    public DeviceInfo getLocalDeviceInfo() {
        return localDevice;
    }

    /**
     * The paired device stays connected, so there is never a change to tell of.
     */
    @Override
    public int registerDeviceChangeCallback(IDeviceChangeCallbackBinder callback, int strategy) {
        return SUCCESS;
    }

    @Override
    public int unRegisterDeviceChangeCallback(IDeviceChangeCallbackBinder callback) {
        return SUCCESS;
    }

    /**
     * Memory never corrupts, so there is never a corruption to tell of.
     */
    @Override
    public int setKvStoreCorruptionObserver(IKvStoreCorruptionObserverBinder observer) {
        return SUCCESS;
    }

    private static ByteBuffer map(SharedMemory sharedMemory) {
        try {
            return sharedMemory.mapReadOnly();
        } catch (ErrnoException e) {
            Log.e(TAG, "map shared memory error " + e.getMessage());
            return null;
        }
    }

    private static List<Entry> entries(TreeMap<String, Value> copy, String keyPrefix) {
        List<Entry> entries = new ArrayList<>();
        copy.forEach((key, value) -> {
            if (key.startsWith(keyPrefix)) {
                entries.add(new Entry(key, value));
            }
        });
        return entries;
    }

    /**
     * One store on this device: its data, the keys changed here and not yet pushed, and the keys
     * last taken from the paired device.
     */
    private final class Store extends IKvStoreBinder.Stub {
        private final String storeId;

        private Options options;

        private boolean open;

        private boolean syncEnabled = true;

        private TreeMap<String, Value> data = new TreeMap<>();

        private TreeMap<String, Value> transactionStart;

        private final Set<String> unsent = new HashSet<>();

        private final Set<String> pulled = new HashSet<>();

        private final Set<IKvStoreObserverBinder> observers = new HashSet<>();

        private ISyncCallbackBinder syncCallback;

        private List<String> localLabels;

        private List<String> remoteLabels;

        Store(String storeId) {
            this.storeId = storeId;
        }

        private boolean inRange() {
            return (localLabels == null || localLabels.contains(localDevice.getType()))
                && (remoteLabels == null || remoteLabels.contains(pairedDevice.getType()));
        }

        private boolean syncsAutomatically() {
            return open && options.isAutoSync() && syncEnabled && transactionStart == null && inRange();
        }

        private void push() {
            TreeMap<String, Value> paired = pairedData(storeId);
            synchronized (paired) {
                for (String key : unsent) {
                    Value value = data.get(key);
                    if (value == null) {
                        paired.remove(key);
                    } else {
                        paired.put(key, value);
                    }
                }
            }
            unsent.clear();
        }

        /**
         * Takes in what differs in the paired copy, except keys changed here and not pushed yet.
         */
        private void pull() {
            TreeMap<String, Value> paired = snapshot(pairedData(storeId));
            List<Entry> inserted = new ArrayList<>();
            List<Entry> deleted = new ArrayList<>();
            List<Entry> updated = new ArrayList<>();
            for (Map.Entry<String, Value> item : paired.entrySet()) {
                String key = item.getKey();
                Value old = data.get(key);
                if (unsent.contains(key) || (old != null && old.getType() == item.getValue().getType()
                    && Arrays.equals(old.getData(), item.getValue().getData()))) {
                    continue;
                }
                data.put(key, item.getValue());
                pulled.add(key);
                (old == null ? inserted : updated).add(new Entry(key, item.getValue()));
            }
            for (String key : new ArrayList<>(data.keySet())) {
                if (!paired.containsKey(key) && !unsent.contains(key)) {
                    deleted.add(new Entry(key, data.remove(key)));
                    pulled.remove(key);
                }
            }
            if (inserted.isEmpty() && deleted.isEmpty() && updated.isEmpty()) {
                return;
            }
            ChangeNotification notification = new ChangeNotification(inserted, deleted, updated);
            notification.setDeviceId(PAIRED_DEVICE_ID);
            for (IKvStoreObserverBinder observer : new ArrayList<>(observers)) {
                try {
                    observer.onChange(notification);
                } catch (RemoteException e) {
                    Log.e(TAG, "onChange error " + e.getMessage());
                }
            }
        }

        private void change(String key, Value value) {
            if (value == null) {
                data.remove(key);
            } else {
                data.put(key, value);
            }
            unsent.add(key);
            pulled.remove(key);
        }

        private int changed() {
            if (syncsAutomatically()) {
                push();
            }
            return SUCCESS;
        }

        private int put(String key, ValueType type, byte[] value) {
            if (!open) {
                return STORE_NOT_OPEN;
            }
            change(key, new Value(type, value));
            return changed();
        }

        @Override
        public synchronized int putInt(String key, int value) {
            return put(key, ValueType.INT, ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }

        @Override
        public synchronized int putFloat(String key, float value) {
            return put(key, ValueType.FLOAT, ByteBuffer.allocate(Float.BYTES).putFloat(value).array());
        }

        @Override
        public synchronized int putDouble(String key, double value) {
            return put(key, ValueType.DOUBLE, ByteBuffer.allocate(Double.BYTES).putDouble(value).array());
        }

        @Override
        public synchronized int putString(String key, String value) {
            return put(key, ValueType.STRING, value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public synchronized int putByteArray(String key, byte[] value) {
            return put(key, ValueType.BYTE_ARRAY, value);
        }

        @Override
        public synchronized int putStringSm(SharedMemory sharedMemory) {
            return putSm(sharedMemory, ValueType.STRING);
        }

        @Override
        public synchronized int putByteArraySm(SharedMemory sharedMemory) {
            return putSm(sharedMemory, ValueType.BYTE_ARRAY);
        }

        private int putSm(SharedMemory sharedMemory, ValueType type) {
            ByteBuffer buffer = map(sharedMemory);
            if (buffer == null) {
                return IPC_ERROR;
            }
            String key = new String(SharedMemoryHelper.readByteArray(buffer), StandardCharsets.UTF_8);
            byte[] value = SharedMemoryHelper.readByteArray(buffer);
            SharedMemory.unmap(buffer);
            return put(key, type, value);
        }

        @Override
        public synchronized int putBatch(EntryList entryList) {
            return putBatch(entryList.getEntries());
        }

        @Override
        public synchronized int putBatchSm(SharedMemory sharedMemory) {
            ByteBuffer buffer = map(sharedMemory);
            if (buffer == null) {
                return IPC_ERROR;
            }
            List<Entry> entries = SharedMemoryHelper.readEntryList(buffer);
            SharedMemory.unmap(buffer);
            return putBatch(entries);
        }

        private int putBatch(List<Entry> entries) {
            if (!open) {
                return STORE_NOT_OPEN;
            }
            for (Entry entry : entries) {
                change(entry.getKey(), entry.getValue());
            }
            return changed();
        }

        @Override
        public synchronized int deleteKey(String key) {
            return deleteBatch(Collections.singletonList(key));
        }

        @Override
        public synchronized int deleteBatch(List<String> keys) {
            if (!open) {
                return STORE_NOT_OPEN;
            }
            for (String key : keys) {
                change(key, null);
            }
            return changed();
        }

        private TreeMap<String, Value> copyOf(String deviceId) {
            if (PAIRED_DEVICE_ID.equals(deviceId)) {
                return snapshot(pairedData(storeId));
            }
            return localDevice.getId().equals(deviceId) ? data : null;
        }

        @Override
        public synchronized int getEntry(Entry entry, String key, int valueType) {
            return getDeviceEntry(entry, localDevice.getId(), key, valueType);
        }

        @Override
        public synchronized int getDeviceEntry(Entry entry, String deviceId, String key, int valueType) {
            if (!open) {
                return STORE_NOT_OPEN;
            }
            TreeMap<String, Value> copy = copyOf(deviceId);
            if (copy == null) {
                return DEVICE_NOT_FOUND;
            }
            Value value = copy.get(key);
            if (value == null) {
                return KEY_NOT_FOUND;
            }
            if (value.getType().getType() != valueType) {
                return INVALID_VALUE_TYPE;
            }
            entry.setKey(key);
            entry.setValue(value);
            return SUCCESS;
        }

        @Override
        public synchronized int getEntries(EntryList entryList, String keyPrefix) {
            return getDeviceEntries(entryList, localDevice.getId(), keyPrefix);
        }

        @Override
        public synchronized int getDeviceEntries(EntryList entryList, String deviceId, String keyPrefix) {
            if (!open) {
                return STORE_NOT_OPEN;
            }
            TreeMap<String, Value> copy = copyOf(deviceId);
            if (copy == null) {
                return DEVICE_NOT_FOUND;
            }
            entryList.setEntries(entries(copy, keyPrefix));
            return SUCCESS;
        }

        @Override
        public synchronized IKvStoreResultSetBinder getResultSet(String keyPrefix) {
            return getDeviceResultSet(localDevice.getId(), keyPrefix);
        }

        @Override
        public synchronized IKvStoreResultSetBinder getDeviceResultSet(String deviceId, String keyPrefix) {
            if (!open) {
                return null;
            }
            TreeMap<String, Value> copy = copyOf(deviceId);
            if (copy == null) {
                throw new UnsupportedOperationException("KvStoreErrorCode:" + DEVICE_NOT_FOUND);
            }
            return new ResultSet(entries(copy, keyPrefix));
        }

        @Override
        public synchronized int closeResultSet(IKvStoreResultSetBinder resultSet) {
            return resultSet instanceof ResultSet ? SUCCESS : INVALID_ARGUMENT;
        }

        @Override
        public synchronized int sync(List<String> deviceIds, int mode) {
            return syncWithCallback(deviceIds, mode, null);
        }

        /**
         * The push, the pull and both sync callbacks all run on the caller's thread before this
         * returns, and the results map always reports SUCCESS for the paired device; a real
         * cross-device sync finishes later and reports its outcome through the callback.
         */
        @Override
        public synchronized int syncWithCallback(List<String> deviceIds, int mode, ISyncCallbackBinder callback) {
            if (!open) {
                return STORE_NOT_OPEN;
            }
            if (!deviceIds.contains(PAIRED_DEVICE_ID) || !inRange()) {
                return DEVICE_NOT_FOUND;
            }
            if (mode != PULL_ONLY) {
                push();
            }
            if (mode != PUSH_ONLY) {
                pull();
            }
            Map<String, Integer> results = new HashMap<>();
            results.put(PAIRED_DEVICE_ID, SUCCESS);
            for (ISyncCallbackBinder binder : Arrays.asList(callback, syncCallback)) {
                try {
                    if (binder != null) {
                        binder.syncCompleted(results);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "syncCompleted error " + e.getMessage());
                }
            }
            return SUCCESS;
        }

        @Override
        public synchronized int registerSyncCallback(ISyncCallbackBinder callback) {
            syncCallback = callback;
            return SUCCESS;
        }

        @Override
        public synchronized int unRegisterSyncCallback() {
            syncCallback = null;
            return SUCCESS;
        }

        /**
         * subscribeType is ignored. Every observer hears only the changes pulled from the paired
         * device, never this device's own writes. In the distributed KV API, by contrast, the type
         * chooses local, remote or all changes.
         */
        @Override
        public synchronized int subscribe(int subscribeType, IKvStoreObserverBinder observer) {
            if (!open) {
                return STORE_NOT_OPEN;
            }
            return observers.add(observer) ? SUCCESS : ALREADY_SUBSCRIBE;
        }

        @Override
        public synchronized int unSubscribe(IKvStoreObserverBinder observer) {
            return observers.remove(observer) ? SUCCESS : NOT_SUBSCRIBE;
        }

        /**
         * Drops the values last taken from the paired device and not changed here since.
         */
        @Override
        public synchronized int removeDeviceData(String deviceId) {
            if (!PAIRED_DEVICE_ID.equals(deviceId)) {
                return DEVICE_NOT_FOUND;
            }
            data.keySet().removeAll(pulled);
            pulled.clear();
            return SUCCESS;
        }

        @Override
        public synchronized int startTransaction() {
            transactionStart = new TreeMap<>(data);
            return SUCCESS;
        }

        @Override
        public synchronized int commit() {
            transactionStart = null;
            return changed();
        }

        @Override
        public synchronized int rollback() {
            if (transactionStart != null) {
                data = transactionStart;
            }
            transactionStart = null;
            return changed();
        }

        @Override
        public synchronized int enableSync(boolean enabled) {
            syncEnabled = enabled;
            return SUCCESS;
        }

        @Override
        public synchronized int setSyncRange(List<String> localLabels, List<String> remoteSupportLabels) {
            this.localLabels = new ArrayList<>(localLabels);
            this.remoteLabels = new ArrayList<>(remoteSupportLabels);
            return SUCCESS;
        }

        @Override
        public int getSecurityLevel() {
            return 0;
        }
    }

    /**
     * The entries a prefix read found, held until the client has paged through them.
     */
    private static final class ResultSet extends IKvStoreResultSetBinder.Stub {
        private final List<Entry> entries;

        ResultSet(List<Entry> entries) {
            this.entries = entries;
        }

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getEntries(EntryList entryList, int offset, int count) {
            if (offset < 0 || count < 0 || offset + count > entries.size()) {
                return INVALID_ARGUMENT;
            }
            entryList.setEntries(new ArrayList<>(entries.subList(offset, offset + count)));
            return SUCCESS;
        }
    }
}

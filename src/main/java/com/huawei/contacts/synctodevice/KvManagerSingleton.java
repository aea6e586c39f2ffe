/*
 * Keeps one distributed single-version key-value store, named by KVSTORE_ID, that carries
 * contact-related data between a phone or pad and a watch. init builds the KvManager, opens the
 * store, sets the sync direction from the local device type, and then subscribes an observer for
 * remote changes. Reads, writes and deletes go straight to mSingleKvStore, with keys built as a
 * per-type prefix plus an id. Remote changes are packed into an Intent for
 * DataSyncToProviderService, and switch entries are passed to WatchKitManager. All state sits in
 * fields of one process-wide instance, and most calls log and return a default until init has
 * opened the store.
 */
package com.huawei.contacts.synctodevice;

import android.content.Context;
import android.content.Intent;

import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.syncbywatchkit.WatchKitManager;
import com.huawei.contacts.synctodevice.model.ContactsDdsSyncManager;
import com.huawei.distributed.data.kvstore.common.ChangeNotification;
import com.huawei.distributed.data.kvstore.common.DeviceFilterStrategy;
import com.huawei.distributed.data.kvstore.common.DeviceInfo;
import com.huawei.distributed.data.kvstore.common.Entry;
import com.huawei.distributed.data.kvstore.common.KvManager;
import com.huawei.distributed.data.kvstore.common.KvManagerConfig;
import com.huawei.distributed.data.kvstore.common.KvManagerFactory;
import com.huawei.distributed.data.kvstore.common.KvStoreException;
import com.huawei.distributed.data.kvstore.common.KvStoreObserver;
import com.huawei.distributed.data.kvstore.common.KvStoreResultSet;
import com.huawei.distributed.data.kvstore.common.KvStoreType;
import com.huawei.distributed.data.kvstore.common.Options;
import com.huawei.distributed.data.kvstore.common.SubscribeType;
import com.huawei.distributed.data.kvstore.common.SyncCallback;
import com.huawei.distributed.data.kvstore.common.SyncMode;
import com.huawei.distributed.data.kvstore.common.TextUtils;
import com.huawei.distributed.data.kvstore.user.SingleKvStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KvManagerSingleton {
    private static final String KVSTORE_ID = "contacts_data_sync";
    private static final String TAG = "KvManagerSingleton";
    /**
     * Maps a data type name to the key prefix stored in front of each id; deleteData picks the
     * prefix from this map by its dataType argument.
     */
    private static final Map<String, String> DATA_TYPE_MAP = new HashMap<String, String>();
    private KvManagerFactory kvManagerFactory;
    /**
     * A single observer instance is kept so that the unSubscribe in destroy names the same object
     * that subscribeObserver registered.
     */
    private KvStoreObserverClient mKvStoreObserverClient = new KvStoreObserverClient();
    private KvManager mKvManager = null;
    private SingleKvStore mSingleKvStore = null;
    private Context mContext;
    /**
     * Filled from the local DeviceInfo during setup; it stays null until then, or when the device
     * info is missing.
     */
    private String mLocalDeviceType = null;

    static {
        DATA_TYPE_MAP.put("contact", "Contacts_");
        DATA_TYPE_MAP.put("call_log", "CallLog_");
        DATA_TYPE_MAP.put("hicall_and_contact_status", "HiCall_and_Config_Status_");
    }

    private KvManagerSingleton() {
    }

    /**
     * Lazy holder idiom: the instance is built the first time SingletonHolder is loaded, and the
     * JVM's class initialization makes that creation thread-safe.
     */
    public static final KvManagerSingleton getInstance() {
        return SingletonHolder.S_INSTANCE;
    }

    /**
     * init kv manager singleton
     *
     * @param context context
     */
    public void init(Context context) {
        // A null context leaves every field unchanged, so the instance stays uninitialized.
        if (context == null) {
            HwLog.e(TAG, "initDistributedFeature fail context is null");
            return;
        }
        mContext = context;
        kvManagerFactory = KvManagerFactory.getInstance();
        // The manager config gets the application context, while mContext keeps the caller's
        // context for later WatchKitManager, sync manager and service calls.
        setUpKvManger(mContext.getApplicationContext());
        // Runs after setup; if the store could not be opened, mSingleKvStore is null and no
        // subscription is made.
        subscribeObserver();
    }

    public boolean isInit() {
        // Only an opened store counts, so a manager that exists without a store still reports
        // false.
        return mSingleKvStore != null;
    }

    /**
     * destroy kv store
     */
    public void destroy() {
        if (mKvManager == null || mSingleKvStore == null) {
            HwLog.w(TAG, "not init, mKvManager: " + mKvManager +
                    ", mSingleKvStore: " + mSingleKvStore);
            return;
        }
        try {
            // If unSubscribe throws, clearKvDb and the nulling below are skipped and the store
            // reference stays set.
            mSingleKvStore.unSubscribe(mKvStoreObserverClient);
            clearKvDb();
            // mKvManager is kept, so refreshKvDb or forceSyncFromRemote can open the store again
            // later.
            mSingleKvStore = null;
        } catch (KvStoreException exception) {
            HwLog.e(TAG, "kvStore destroy error");
        }
    }

    /**
     * Closes and deletes the local store, then opens a new empty one with the same options as
     * setup and subscribes the observer again.
     */
    public void refreshKvDb() {
        HwLog.i(TAG, "clearKvDb enter.");
        if (mKvManager == null) {
            HwLog.i(TAG, "clearKvDb failed for mKvManager is null.");
            return;
        }
        clearKvDb();
        try {
            Options options = new Options();
            options.setCreateIfMissing(true).setEncrypt(false).setBackup(false).setAutoSync(true)
                    .setKvStoreType(KvStoreType.SINGLE_VERSION);
            mSingleKvStore = mKvManager.getKvStore(options, KVSTORE_ID);
            subscribeObserver();
        } catch (KvStoreException exception) {
            HwLog.e(TAG, "init KVStore error");
        }
        HwLog.i(TAG, "clearKvDb finish.");
    }

    /**
     * Close and delete sit in separate try blocks so that a failed close still lets the delete
     * run.
     */
    private void clearKvDb() {
        if (mKvManager == null) {
            HwLog.i(TAG, "clearKvDb failed for mKvManager is null.");
            return;
        }
        try {
            mKvManager.closeKvStore(mSingleKvStore);
        } catch (KvStoreException exception) {
            HwLog.e(TAG, "closeKvStore error");
        }
        try {
            mKvManager.deleteKvStore(KVSTORE_ID);
        } catch (KvStoreException exception) {
            HwLog.e(TAG, "deleteKvStore error");
        }
    }

    /**
     * insert a data into the kv store
     *
     * @param key   input key
     * @param value input value
     */
    public void insertData(String key, String value) {
        // A missing store or an empty key or value turns the call into a logged no-op.
        if (mSingleKvStore == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            HwLog.e(TAG, "insertData input parameter invalid");
            return;
        }
        try {
            mSingleKvStore.putString(key, value);
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "insertData to dds ok");
            }
        } catch (KvStoreException exception) {
            HwLog.e(TAG, "insert data to kvStore error");
        }
    }

    /**
     * get data from the kv store
     *
     * @param key input key
     * @return value string
     */
    public String getData(String key) {
        if (mSingleKvStore == null || TextUtils.isEmpty(key)) {
            HwLog.e(TAG, "insertContacts input parameter invalid");
            // An empty string stands alike for no store, an empty key, or a failed read.
            return "";
        }
        String value = "";
        try {
            value = mSingleKvStore.getString(key);
        } catch (KvStoreException exception) {
            HwLog.e(TAG, "getString from Dds error");
        }
        return value;
    }

    /**
     * delete required data from the kv store
     *
     * @param dataType    data type
     * @param requestList request list
     */
    public void deleteData(String dataType, List<String> requestList) {
        if (mSingleKvStore == null || requestList == null || requestList.size() == 0) {
            HwLog.e(TAG, "deleteContacts input parameter invalid");
            return;
        }
        String dataTypePrefix = DATA_TYPE_MAP.get(dataType);
        try {
            for (String id : requestList) {
                // Key is prefix plus id; for example, dataType "call_log" with id "42" gives
                // "CallLog_42".
                String deleteKey = dataTypePrefix + id;
                // Keys are deleted one by one; an exception ends the loop, so earlier deletions
                // stay and later ids are left in place.
                mSingleKvStore.delete(deleteKey);
            }
        } catch (KvStoreException kvStoreException) {
            HwLog.e(TAG, "deleteData KvStoreException");
        }
    }

    public List<String> getContactList() {
        List<String> contactKeyList = new ArrayList();
        if (mSingleKvStore == null) {
            HwLog.e(TAG, "getContactList input parameter invalid");
            return contactKeyList;
        }
        // Reads every entry whose key starts with "Contacts_".
        List<Entry> contactList = getSpecificDataFromDds("Contacts_");
        for (Entry entry : contactList) {
            // Strips the prefix to recover the id, for example "Contacts_17" becomes "17"; replace
            // removes every occurrence of the text, not only the leading one.
            String key = entry.getKey().replace("Contacts_", "");
            contactKeyList.add(key);
        }
        return contactKeyList;
    }

    private void setUpKvManger(Context context) {
        KvManagerConfig config = new KvManagerConfig(context);
        try {
            mKvManager = kvManagerFactory.createKvManager(config);
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "mKvManager: " + mKvManager);
            }
            // Opens the store only when none is open yet, so a repeated init keeps the store it
            // already has.
            if (mSingleKvStore == null && mKvManager != null) {
                Options options = new Options();
                options.setCreateIfMissing(true).setEncrypt(false).setBackup(false).setAutoSync(true)
                        .setKvStoreType(KvStoreType.SINGLE_VERSION);
                mSingleKvStore = mKvManager.getKvStore(options, KVSTORE_ID);
                DeviceInfo localDeviceInfo = mKvManager.getLocalDeviceInfo();
                // Returning here leaves the store open but with no sync range set and
                // mLocalDeviceType still null.
                if (localDeviceInfo == null) {
                    HwLog.i(TAG, "device info is null.");
                    return;
                }
                mLocalDeviceType = localDeviceInfo.getType();
                // Phone or pad syncs from PHONE to WATCH; every other device type syncs from WATCH
                // to PHONE.
                if (isPhoneOrPad(mLocalDeviceType)) {
                    setSyncDeviceRange(true);
                } else {
                    setSyncDeviceRange(false);
                }
            }
        } catch (KvStoreException exception) {
            HwLog.e(TAG, "setUp: error");
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "kvStore: " + mSingleKvStore);
        }
    }

    private void subscribeObserver() {
        try {
            if (mSingleKvStore != null) {
                // Only remote changes are subscribed, so writes made locally through insertData do
                // not reach onChange.
                mSingleKvStore.subscribe(SubscribeType.SUBSCRIBE_TYPE_REMOTE, mKvStoreObserverClient);
            }
        } catch (KvStoreException exception) {
            HwLog.e(TAG, "subscribeObserver : error");
        }
    }

    /**
     * Only the "contactsSwitch" key is acted on; a value of "ACTION_UPDATE" is swapped for the
     * value stored under that key before it is parsed as an int.
     */
    private void notificationSwitchStatusChange(List<Entry> entriesList) {
        try {
            for (Entry entry : entriesList) {
                String key = entry.getKey();
                String value = entry.getValue().getString();
                if (key.equals("contactsSwitch")) {
                    if (value.equals("ACTION_UPDATE")) {
                        value = KvManagerSingleton.getInstance().getData(key);
                    }
                    int eventType = Integer.parseInt(value);
                    WatchKitManager.getInstance(mContext).updateContactsSyncSwitchStatus(eventType);
                }
            }
        } catch (NumberFormatException nfe) {
            HwLog.e(TAG, "Number format exception.");
        }
    }

    /**
     * Reads entries in pages of 100. With 250 rows, pages run at offsets 0 and 100 with 100 each,
     * then at 200 with count cut to 50, and offset 250 ends the loop.
     */
    public List<Entry> getSpecificDataFromDds(String prefixKey) {
        int offset = 0;
        int count = 100;
        List<Entry> dataList = new ArrayList<>();
        if (mSingleKvStore == null || TextUtils.isEmpty(prefixKey)) {
            HwLog.e(TAG, "getSpecificDataFromDds input parameter invalid");
            // An immutable empty list is returned here, while an empty result set below returns
            // the new mutable list.
            return Collections.emptyList();
        }
        try {
            KvStoreResultSet dataResultSet = mSingleKvStore.getResultSet(prefixKey);
            if (dataResultSet == null || dataResultSet.getRowCount() == 0) {
                return dataList;
            }
            do {
                if (dataResultSet.getRowCount() - offset >= count) {
                    List<Entry> entryList = dataResultSet.getEntries(offset, count);
                    dataList.addAll(entryList);
                } else {
                    // The shortened count is only set on the last page, since offset plus count
                    // then equals the row count and the loop exits.
                    count = dataResultSet.getRowCount() - offset;
                    List<Entry> entryList = dataResultSet.getEntries(offset, count);
                    dataList.addAll(entryList);
                }
                offset += count;
            } while (offset < dataResultSet.getRowCount());
            mSingleKvStore.closeResultSet(dataResultSet);
        } catch (KvStoreException exception) {
            HwLog.e(TAG, "getCalllogs from kvStroe error");
        }
        return dataList;
    }

    private static boolean isPhoneOrPad(String localDeviceType) {
        return "PHONE".equals(localDeviceType) ||
                "SMART_PHONE".equals(localDeviceType) ||
                "PAD".equals(localDeviceType);
    }

    /**
     * Source and target each hold one device type, flipped by isPhone.
     */
    private void setSyncDeviceRange(boolean isPhone) {
        List<String> source = new ArrayList<>();
        source.add(isPhone ? "PHONE" : "WATCH");
        List<String> target = new ArrayList<>();
        target.add(isPhone ? "WATCH" : "PHONE");
        mSingleKvStore.setSyncRange(source, target);
    }

    /**
     * Loads every contact entry held in the local store and hands the whole list to
     * ContactsDdsSyncManager to write into local contacts.
     */
    private void parseDdsContactsDataToLocal() {
        List<Entry> entries = getSpecificDataFromDds("Contacts_");
        if (entries.isEmpty()) {
            HwLog.i(TAG, "parseDdsDataToLocal# parse Dds Data To Local fail for empty contacts.");
            return;
        }

        HwLog.i(TAG, "parseDdsDataToLocal# Dds contacts size: " + entries.size());
        ContactsDdsSyncManager syncManager = new ContactsDdsSyncManager(mContext);
        syncManager.parseDdsContactsDataToLocal(entries);
    }

    private static class SingletonHolder {
        private static final KvManagerSingleton S_INSTANCE = new KvManagerSingleton();

        private SingletonHolder() {
        }
    }

    private class KvStoreObserverClient implements KvStoreObserver {
        @Override
        public void onChange(ChangeNotification changeNotification) {
            // Fires for remote inserts, updates and deletes, which each go into their own Intent
            // extra; the Intent is enqueued only when at least one list is non-empty.
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "KvStoreObserverClient onChange");
            }
            if (changeNotification == null || mContext == null) {
                return;
            }
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "KvStoreObserverClient onChange in if");
            }
            boolean isNeedParse = false;
            WatchKitManager manager = WatchKitManager.getInstance(mContext);
            int curMode = manager.getSyncMode();
            // sync mode 1 is dds
            if (curMode != 1) {
                HwLog.w(TAG, "current sync mode not dds, don't handle onchange callback.");
                KvManagerSingleton.getInstance().destroy();
                return;
            }
            Intent intent = new Intent();
            List<Entry> insertList = changeNotification.getInsertEntries();
            if (insertList.size() > 0) {
                intent.putParcelableArrayListExtra("extra_data_insert",
                        new ArrayList<>(insertList));
                isNeedParse = true;
                // Switch status is checked for inserted and updated entries only; deletions carry
                // no value to parse.
                notificationSwitchStatusChange(insertList);
            }
            List<Entry> updateList = changeNotification.getUpdateEntries();
            if (updateList.size() > 0) {
                intent.putParcelableArrayListExtra("extra_data_update",
                        new ArrayList<>(updateList));
                isNeedParse = true;
                notificationSwitchStatusChange(updateList);
            }
            List<Entry> deleteList = changeNotification.getDeleteEntries();
            if (deleteList.size() > 0) {
                intent.putParcelableArrayListExtra("extra_data_delete",
                        new ArrayList<>(deleteList));
                isNeedParse = true;
            }
            if (!isNeedParse) {
                return;
            }
            DataSyncToProviderService.enqueueWork(mContext, intent);
        }
    }

    /**
     * Runs init again with the saved context when the manager or store is missing; a null mContext
     * makes init log and return, which leaves mKvManager null here.
     */
    void forceSyncFromRemote(final boolean isForce) {
        if (mKvManager == null || mSingleKvStore == null) {
            HwLog.w(TAG, "forceSyncFromRemote# mKvManager: " + mKvManager +
                    ", mSingleKvStore: " + mSingleKvStore);
            init(mContext);
        }
        if (mKvManager == null) {
            return;
        }
        List<DeviceInfo> infoList = mKvManager.getConnectedDevicesInfo(DeviceFilterStrategy.NO_FILTER);
        // With no connected device, a forced call still parses whatever contacts the local store
        // already holds.
        if (infoList == null || infoList.isEmpty()) {
            HwLog.w(TAG, "forceSyncFromRemote# device is empty.");
            if (isForce) {
                parseDdsContactsDataToLocal();
            }
            return;
        }
        List<String> devices = new ArrayList<>();
        for (DeviceInfo info : infoList) {
            devices.add(info.getId());
        }
        HwLog.i(TAG, "forceSyncFromRemote# start. device size: " + devices.size());
        try {
            // The manager can exist while the store failed to open, so the store is checked again
            // before syncing.
            if (mSingleKvStore == null) {
                return;
            }
            // Pushes and pulls with every connected device found above; contacts are parsed into
            // local storage in the completion callback, and only when isForce is true.
            mSingleKvStore.syncWithCallback(devices, SyncMode.PUSH_PULL, new SyncCallback() {
                @Override
                public void syncCompleted(Map<String, Integer> results) {
                    HwLog.i(TAG, "forceSyncFromRemote# syncCompleted.");
                    if (isForce) {
                        parseDdsContactsDataToLocal();
                    }
                }
            });
        } catch (KvStoreException e) {
            HwLog.e(TAG, "forceSyncFromRemote# sync fail.");
        }
        HwLog.i(TAG, "forceSyncFromRemote# finish.");
    }
}

/*
 * Uploads local call logs to the distributed KV store, and removes local call logs when their
 * store entries are deleted. startSyncDataToDds first checks the sync switch. It then writes one
 * JSON record for each call log that CallLogLocalBuilder builds, and deletes from the store the
 * ids that CallLogLocalBuilder derives from the store's current call log keys. Last, it stores the
 * sync time in preferences. Incoming inserts and updates are not applied; only deletions reach the
 * local call log, through mDataHelper.
 */
package com.huawei.contacts.synctodevice.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.huawei.contacts.sync.calllog.CallLogLocalBuilder;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.syncbywatchkit.utils.SwitchStatusUtils;
import com.huawei.contacts.synctodevice.KvManagerSingleton;
import com.huawei.distributed.data.kvstore.common.Entry;
import com.huawei.distributed.data.kvstore.common.KvStoreException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * sync call log data to Dds
 * <p>
 * sync call log data from Dds to local
 */
public class CallLogDdsSyncManager extends DdsDataSyncManager {
    /**
     * Keys in the KV store are this prefix plus the local id, number_date, e.g. id
     * "110_5000" is stored as "CallLog_110_5000".
     */
    private static final String PREFIX = "CallLog_";
    private static final String TAG = "CallLogDdsSyncManager";
    /**
     * Passed to CallLogLocalBuilder.buildLocalCallLog on every upload; this class only hands it
     * over and reads nothing from it.
     */
    List<String> mLocalCallLogId = new ArrayList<>();

    /**
     * Replaced on each queryDeleteData call by the store's call log keys with the prefix removed.
     */
    List<String> mDdsCallLogKeys = new ArrayList<>();

    public CallLogDdsSyncManager(Context context) {
        super(context);
    }

    @Override
    public void startSyncDataToDds() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "start sync callLog data to dds.");
        }
        // With the switch off, nothing is written or deleted and the recorded sync time is left
        // unchanged.
        if (!SwitchStatusUtils.getSyncStatus(mContext)) {
            HwLog.i(TAG, "SwitchStatus is false,not sync.");
            return;
        }
        Map<String, JSONObject> jsonDatas = queryUpdateCallog();
        for (Map.Entry<String, JSONObject> entry : jsonDatas.entrySet()) {
            insertDataToDds(PREFIX + entry.getKey(), entry.getValue().toString());
        }
        // Deletion runs after the inserts, and its candidate list comes from the store keys read
        // at this point.
        deleteDataFromDds(queryDeleteData());
        markSyncTime();
    }

    private void markSyncTime() {
        // Device-protected storage keeps the timestamp readable before the user first unlocks the
        // device.
        SharedPreferences sp = mContext.createDeviceProtectedStorageContext().
                getSharedPreferences("contact_sync_preference", Context.MODE_PRIVATE);
        sp.edit().putLong("phone_call_log_last_force_sync_time", System.currentTimeMillis()).apply();
    }

    private Map<String, JSONObject> queryUpdateCallog() {
        Map<String, JSONObject> jsonDatas = new HashMap();
        // The builder fills jsonDatas in place, keyed by the local id without the prefix, which
        // the loop above then prepends.
        CallLogLocalBuilder.buildLocalCallLog(mContext, mLocalCallLogId, jsonDatas);
        return jsonDatas;
    }

    List<String> queryDeleteData() {
        // The prefix-free store keys go to the builder, which compares them with local data and
        // returns the ids to delete.
        mDdsCallLogKeys = getCallLogsKeysfromDds();
        return CallLogLocalBuilder.buildLocalDeleteCallLog(mContext, mDdsCallLogKeys);
    }

    boolean insertDataToDds(String key, String value) {
        KvManagerSingleton.getInstance().insertData(key, value);
        return true;
    }

    boolean deleteDataFromDds(List<String> ids) {
        KvManagerSingleton.getInstance().deleteData("call_log", ids);
        return true;
    }

    @Override
    public boolean insertDataToLocal(List<Entry> list) {
        // Incoming call log inserts are ignored; false signals that nothing was applied.
        return false;
    }

    @Override
    public boolean updateDataToLocal(List<Entry> list) {
        return false;
    }

    @Override
    public boolean deleteDataFromLocal(List<Entry> entries) {
        List<String> ids = new ArrayList<>();
        if (entries == null || entries.size() == 0) {
            return false;
        }
        try {
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                // Only keys that carry the prefix become local ids, e.g. "CallLog_110_5000"
                // gives "110_5000". Other keys in the batch are ignored. The method returns false
                // when the store throws.
                if (entry.getKey().contains(PREFIX)) {
                    ids.add(entry.getKey().substring(PREFIX.length()));
                }
            }
            mDataHelper.deleteCallLogs(ids);
        } catch (KvStoreException e) {
            Log.e(TAG, "KvStoreException: KvStoreException");
            return false;
        }
        return true;
    }

    private List<String> getCallLogsKeysfromDds() {
        List<String> ddsCallLogKeys = new ArrayList<String>();
        List<Entry> entries = KvManagerSingleton.getInstance().getSpecificDataFromDds(PREFIX);
        try {
            for (int i = 0; i < entries.size(); i++) {
                ddsCallLogKeys.add(entries.get(i).getKey().substring(PREFIX.length()));
            }
        } catch (KvStoreException e) {
            // On a store error the keys collected so far are still returned, so deletion then
            // works on a partial list.
            Log.e(TAG, "KvStoreException error");
        }
        return ddsCallLogKeys;
    }
}

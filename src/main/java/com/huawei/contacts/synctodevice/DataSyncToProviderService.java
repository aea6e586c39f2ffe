/*
 * Receives batches of key-value store entries as JobIntentService work and applies them to the
 * local provider. onHandleWork checks the contacts read and write permissions. It then calls
 * handleData for the insert, update and delete lists in that order, with change types 1, 2 and 3.
 * handleData sorts each list by key prefix and passes each non-empty group to a DdsSyncJobWorker.
 * One worker is created per data type and kept in mDdsSyncJobWorkerMap for the life of this
 * service instance.
 */
package com.huawei.contacts.synctodevice;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.huawei.contacts.sync.utils.CommonUtilMethods;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.IntentHelper;
import com.huawei.distributed.data.kvstore.common.Entry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 将KV Store 变化数据同步到Provider.
 */
public class DataSyncToProviderService extends JobIntentService implements
        DdsSyncJobWorker.FinishServiceCallback {
    private static final String TAG = "DataSyncToProviderService";

    private DdsSyncJobWorker syncJobWorker = null;
    /**
     * Keyed by data type (0 contacts, 1 call log, 2 status, 4 profile), so the same worker handles
     * every later batch of that type.
     */
    Map<Integer, DdsSyncJobWorker> mDdsSyncJobWorkerMap = new HashMap<>();

    /**
     * 交由service处理
     *
     * @param context           context
     * @param intent            包含kv变更数据
     */
    public static void enqueueWork(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        try {
            // 10016 is the job id JobIntentService uses to schedule this work. Exceptions from
            // enqueueing are logged and dropped, so the caller never sees a failure.
            enqueueWork(context, DataSyncToProviderService.class,
                    10016, intent);
        } catch (IllegalArgumentException e) {
            HwLog.e(TAG, "enqueueWork error illegal rrgument");
        } catch (Exception e) {
            HwLog.e(TAG, "enqueueWork error");
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null) {
            return;
        }

        // 处理变更数据
        if (!CommonUtilMethods.hasPermissions(this,
                new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"})) {
            return;
        }
        // handleData skips a null or empty list from any of the three extras, so an intent may
        // carry any subset of them.
        handleData(1, IntentHelper.getParcelableArrayListExtra(intent,
                "extra_data_insert"));
        handleData(2, IntentHelper.getParcelableArrayListExtra(intent,
                "extra_data_update"));
        handleData(3, IntentHelper.getParcelableArrayListExtra(intent,
                "extra_data_delete"));
    }

    /**
     * 分发 Dds中通过JobService传递过来的数据变化
     *
     * @param dataChangeType 数据变化类型：1 插入，2 更新，3 删除
     * @param entries        dds中的变化数据
     */
    private void handleData(int dataChangeType, List<Entry> entries) {
        if (entries == null || entries.size() == 0) {
            return;
        }
        List<Entry> contacterEntries = new ArrayList<>();
        List<Entry> callLogEntries = new ArrayList<>();
        List<Entry> hiCallAndConfigStatusEntries = new ArrayList<>();
        List<Entry> profileEntries = new ArrayList<>();
        for (Entry entry : entries) {
            // Prefixes are tested in this order with contains rather than startsWith, so a key
            // matching several goes to the first group tested. A key matching none is only logged.
            if (entry.getKey().contains("Contacts_")) {
                contacterEntries.add(entry);
            } else if (entry.getKey().contains("CallLog_")) {
                callLogEntries.add(entry);
            } else if (entry.getKey().contains("HiCall_and_Config_Status_")) {
                hiCallAndConfigStatusEntries.add(entry);
            } else if (entry.getKey().contains("Profile_")) {
                profileEntries.add(entry);
            } else {
                HwLog.i(TAG, "do nothing");
            }
        }

        // Groups are sent in a fixed order (contacts, status, call log, profile), each with the
        // same change type.
        if (contacterEntries.size() > 0) {
            syncJobWorker = getContactSyncWorker(0);
            syncJobWorker.startSyncDataToLocal(dataChangeType, contacterEntries);
        }
        if (hiCallAndConfigStatusEntries.size() > 0) {
            syncJobWorker = getContactSyncWorker(2);
            syncJobWorker.startSyncDataToLocal(dataChangeType, hiCallAndConfigStatusEntries);
        }
        if (callLogEntries.size() > 0) {
            syncJobWorker = getContactSyncWorker(1);
            syncJobWorker.startSyncDataToLocal(dataChangeType, callLogEntries);
        }
        if (profileEntries.size() > 0) {
            syncJobWorker = getContactSyncWorker(4);
            syncJobWorker.startSyncDataToLocal(dataChangeType, profileEntries);
        }
    }

    private DdsSyncJobWorker getContactSyncWorker(int type) {
        DdsSyncJobWorker ddsSyncJobWorker = mDdsSyncJobWorkerMap.get(type);
        if (ddsSyncJobWorker == null) {
            // Job id 1 is passed for every worker made here; the type alone picks which sync
            // manager the worker's constructor creates.
            ddsSyncJobWorker = new DdsSyncJobWorker(this.getApplicationContext(), this,
                    1, type);
            mDdsSyncJobWorkerMap.put(type, ddsSyncJobWorker);
        }
        return ddsSyncJobWorker;
    }
}

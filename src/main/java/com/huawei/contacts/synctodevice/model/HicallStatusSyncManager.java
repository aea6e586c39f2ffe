/*
 * Keeps one combined record of the contacts configuration and the HICALL_STATUS value in step
 * between the device and the KV store, under the key PREFIX + 1, i.e.
 * "HiCall_and_Config_Status_1". The upload builds a JSON object that holds both values as strings
 * and writes it only when its text differs from what the store holds. Incoming inserts and updates
 * parse that JSON and pass both strings to ConfigDataHelper.syncHiCallAndConfigDataToLocal.
 * Deletions are not applied.
 */
package com.huawei.contacts.synctodevice.model;

import android.content.Context;

import com.huawei.contacts.sync.hicall.HiCallUtils;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.syncbywatchkit.utils.ConfigDataHelper;
import com.huawei.contacts.syncbywatchkit.utils.SwitchStatusUtils;
import com.huawei.contacts.synctodevice.KvManagerSingleton;
import com.huawei.contacts.synctodevice.utils.ContactUtils;
import com.huawei.distributed.data.kvstore.common.Entry;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HicallStatusSyncManager extends DdsDataSyncManager {
    private static final String TAG = "HicallStatusSyncManager";
    private static final String ACTION_INSERT = "ACTION_INSERT";
    private static final String ACTION_UPDATE = "ACTION_UPDATE";
    private static final String PREFIX = "HiCall_and_Config_Status_";
    private static final String CONTACT_CONFIG = "contacts_config";
    private static final String HICALL_STATUS = "hicall_status";

    public HicallStatusSyncManager(Context context) {
        super(context);
    }

    @Override
    public void startSyncDataToDds() {
        HwLog.i(TAG, "start sync data to dds.");
        // With the switch off, nothing is read or written.
        if (!SwitchStatusUtils.getSyncStatus(mContext)) {
            HwLog.i(TAG, "SwitchStatus is false,not sync.");
            return;
        }
        JSONObject hicallAndConfigJsonObject;
        try {
            JSONObject contactsConfig = ContactUtils.buildContactConfig(mContext);
            JSONObject hicallStatus = HiCallUtils.buildHiCallStatus(mContext);
            hicallAndConfigJsonObject = new JSONObject();
            // org.json drops the key when the value is null, so a missing config is sent as an
            // absent field.
            hicallAndConfigJsonObject.put(CONTACT_CONFIG, contactsConfig != null
                    ? contactsConfig.toString() : null);
            hicallAndConfigJsonObject.put(HICALL_STATUS, hicallStatus.toString());
            if (hicallAndConfigJsonObject.length() > 0) {
                String hicallAndConfig = KvManagerSingleton.getInstance().getData(PREFIX + 1);
                // The records are compared as serialized text, so any difference in content or key
                // order rewrites the whole record.
                if (!hicallAndConfigJsonObject.toString().equals(hicallAndConfig)) {
                    insertDataToDds(PREFIX + 1, hicallAndConfigJsonObject.toString());
                }
            }
        } catch (JSONException ex) {
            HwLog.e(TAG, "JsonException: syn data to Dds error");
        }
    }

    boolean insertDataToDds(String key, String value) {
        KvManagerSingleton.getInstance().insertData(key, value);
        return true;
    }

    @Override
    public boolean insertDataToLocal(List<Entry> entries) {
        if (entries == null || entries.size() == 0) {
            return false;
        }
        try {
            for (Entry entry : entries) {
                String value = entry.getValue().getString();
                // ACTION_INSERT marks an entry without content; the record is then read from the
                // store under the same key.
                if (value.equals(ACTION_INSERT)) {
                    value = KvManagerSingleton.getInstance().getData(entry.getKey());
                }
                // An empty value stops the loop with false. Entries before it stay applied, since
                // each one is synced as soon as it is parsed.
                if (value.equals("")) {
                    return false;
                }
                JSONObject parsedBean = new JSONObject(value);
                // A missing config, as after a null config upload, reads as empty.
                String contactConfig = parsedBean.optString(CONTACT_CONFIG);
                // HICALL_STATUS is required: if it is absent, getString throws and the method
                // returns false, while CONTACT_CONFIG may be missing.
                String hicallStatus = parsedBean.getString(HICALL_STATUS);
                ConfigDataHelper.syncHiCallAndConfigDataToLocal(mContext, hicallStatus,
                        contactConfig);
            }
        } catch (JSONException ex) {
            HwLog.e(TAG, "JsonException: insert hicall data to local exception");
            return false;
        }

        return true;
    }

    @Override
    public boolean updateDataToLocal(List<Entry> entries) {

        if (entries == null || entries.size() == 0) {
            return false;
        }
        try {
            for (Entry entry : entries) {
                String value = entry.getValue().getString();
                // The same marker lookup as in insertDataToLocal, with ACTION_UPDATE as the
                // marker.
                if (value.equals(ACTION_UPDATE)) {
                    value = KvManagerSingleton.getInstance().getData(entry.getKey());
                }
                if (value.equals("")) {
                    return false;
                }
                JSONObject parsedBean = new JSONObject(value);
                String contactConfig = parsedBean.optString(CONTACT_CONFIG);
                String hicallStatus = parsedBean.getString(HICALL_STATUS);
                // Updates take the same local path as inserts; both strings are handed over as
                // they are.
                ConfigDataHelper.syncHiCallAndConfigDataToLocal(mContext, hicallStatus,
                        contactConfig);
            }
        } catch (JSONException ex) {
            HwLog.e(TAG, "JsonException: updata hicall data to local exception");
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteDataFromLocal(List<Entry> list) {
        // Deletions of this record are not applied locally, and false reports that.
        return false;
    }
}

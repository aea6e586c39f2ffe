/*
 * Builds ContentProviderOperations that write a raw contact into the contacts provider's recycle
 * table. Each operation stores the bean's sync ids in sync1–sync3 and a JSON snapshot of the
 * contact in the backup and backup_unstruct columns. insertContactOperation checks that the bean
 * is in recycle state and appends an insert. buildRecycleRawContactsOps is shared with
 * RecycleUpdateOperation, which passes type 2 to get an update instead. The backup JSON gets
 * top-level raw contact fields first, then a "data" array filled by one RecycleSqlHelper call per
 * kind of contact data; operations are only appended to the caller's list here.
 */
package com.huawei.contacts.sync.rawcontact;

import android.content.ContentProviderOperation;

import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.JsonHelper;
import com.huawei.contacts.sync.utils.RecycleSqlHelper;
import com.huawei.contacts.sync.utils.SqlHelper;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecycleInsertOperation {
    private static final String TAG = "RecycleInsertOperation";

    /**
     * Appends at most one insert to operationList. Nothing is added for a null bean, a bean not in
     * recycle state, or a null result from the builder; index is only logged and is the position
     * the new operation will take.
     */
    public static void insertContactOperation(ArrayList<ContentProviderOperation> operationList,
                                              RawContactBean recycleRawContactBean) {
        if (recycleRawContactBean == null) {
            HwLog.w(TAG, "[insertContactOperation] recycle bean is null");
            return;
        }
        if (!recycleRawContactBean.isRecycleState()) {
            HwLog.w(TAG, "[insertContactOperation] no recycle bean");
            return;
        }
        int index = operationList.size();
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[insertContactOperation] " + "recycle bean.getGuid() = "
                    + recycleRawContactBean.getGuid() + "; index = " + index);
        }

        // Type 1 selects the insert branch of the shared builder.
        ContentProviderOperation ops = buildRecycleRawContactsOps(1, recycleRawContactBean);
        if (ops == null) {
            HwLog.w(TAG, "[insertContactOperation] recycle insert ops is null");
            return;
        }
        operationList.add(ops);
    }

    // type 1 builds an insert, type 2 an update of the recycle raw contact row
    static ContentProviderOperation buildRecycleRawContactsOps(int type, RawContactBean bean) {
        // Returns null for a null bean or for any type other than 1 or 2, and both callers treat
        // null as nothing to queue.
        if (bean == null) {
            return null;
        }
        final ContentProviderOperation.Builder builder;
        if (type == 1) {
            builder = ContentProviderOperation.newInsert(RecycleSqlConstants.RecycleUri.RECYCLE_CONTACT_RAW_URI)
                    .withValue("sync1", bean.getUid())
                    .withValue("sync2", bean.getGuid())
                    .withValue("sync3", bean.getUnStructUid())
                    .withValue("delete_account", ContactAccountConfig.getContactAccountNameType());
            // An insert needs a raw_contact_id, so a bean without one gets a fresh id from
            // SyncHelper.getUuid() written back into it; the caller then sees the same id that was
            // stored. The update branch does not do this and matches on whatever getId() returns.
            if (StringUtil.isNullOrEmpty(bean.getId())) {
                bean.setId(SyncHelper.getUuid());
            }
            builder.withValue("raw_contact_id", bean.getId());
        } else if (type == 2) {
            // The update targets the row whose raw_contact_id equals the bean id and rewrites the
            // same sync columns and delete_account as the insert.
            builder = ContentProviderOperation.newUpdate(RecycleSqlConstants.RecycleUri.RECYCLE_CONTACT_RAW_URI)
                    .withSelection("raw_contact_id=?", new String[]{bean.getId()})
                    .withValue("sync1", bean.getUid())
                    .withValue("sync2", bean.getGuid())
                    .withValue("sync3", bean.getUnStructUid())
                    .withValue("delete_account", ContactAccountConfig.getContactAccountNameType());
        } else {
            if (HwLog.IS_HWFLOW) {
                HwLog.w(TAG, "buildRecycleRawContactsOps opsType = " + type);
            }
            builder = null;
        }
        if (builder == null) {
            return null;
        }

        // delete_time is only written for a positive recycle time; 0 or a negative value leaves
        // the column out of the insert or unchanged by the update.
        if (bean.getRecycleTime() > 0) {
            builder.withValue("delete_time", bean.getRecycleTime());
        }
        // Top-level fields go in first and the "data" array is added after them; the whole object
        // is stored as one string in the backup column.
        JSONObject backupObj = new JSONObject();
        addOtherRawContactsFields(backupObj, bean);
        // other fields build data json
        buildJsonForBackUpColumn(backupObj, bean);
        builder.withValue("backup", backupObj.toString());

        // add unstruct column
        builder.withValue("backup_unstruct", JsonHelper.buildUnStructDataJson(bean));
        return builder.build();
    }

    /**
     * Copies the contact counters and flags from the bean, plus the fixed local phone account name
     * and type. putDataToJson skips nulls, so a missing value leaves its key absent instead of
     * storing JSON null.
     */
    private static void addOtherRawContactsFields(JSONObject backupObj, RawContactBean bean) {
        putDataToJson(backupObj, "times_contacted", bean.getTimesContacted());
        putDataToJson(backupObj, "is_private", bean.getIsPrivate());
        putDataToJson(backupObj, "starred", bean.getStarred());
        putDataToJson(backupObj, "starred_order", bean.getStarredOrder());
        putDataToJson(backupObj, "account_name", ContactAccountConfig.getContactAccountName());
        putDataToJson(backupObj, "account_type", ContactAccountConfig.getContactAccountNameType());
    }

    /**
     * The empty "data" array is attached before it is filled; because the object holds the array
     * reference, entries added afterwards still appear when backup is serialized.
     */
    private static void buildJsonForBackUpColumn(JSONObject backupObj, RawContactBean bean) {
        JSONArray jsonArray = new JSONArray();
        try {
            backupObj.put("data", jsonArray);
        } catch (JSONException e) {
            HwLog.e(TAG, "[buildJsonForBackUpColumn] has exception.");
        }
        // With a null bean the backup still carries an empty "data" array.
        if (bean == null) {
            return;
        }
        //add contact name fields
        addContactNameFields(jsonArray, bean);
        //add contact phone fields
        addContactPhoneFields(jsonArray, bean);
        //add contact nick name fields
        addContactNickNameFields(jsonArray, bean);
        //add contact email fields
        addContactEmailFields(jsonArray, bean);
        //add contact address fields
        addContactAddressFields(jsonArray, bean);
        //add contact organization fields
        addContactOrganizationFields(jsonArray, bean);
        //add contact note fields
        addContactNoteFields(jsonArray, bean);
        //add contact web field
        addContactWebSiteFields(jsonArray, bean);
        //add contact im field
        addContactImFields(jsonArray, bean);
        //add contact event fields
        addContactEventFields(jsonArray, bean);
        //add contact relation fields
        addContactRelationFields(jsonArray, bean);
        //add contact group fields
        addContactGroupFields(jsonArray, bean);
    }

    private static void addContactNameFields(JSONArray jsonArray, RawContactBean bean) {
        RecycleSqlHelper.addStructuredNameOperation(jsonArray, SqlHelper.getStructuredNameTypes(),
                SqlHelper.getStructuredNameValues(bean));
    }

    private static void addContactPhoneFields(JSONArray jsonArray, RawContactBean bean) {
        RecycleSqlHelper.addPhoneOperation(jsonArray, bean);
        // Voice-box phone entries are only added when the bean's vCard version is at least
        // CURRENT_VCARD_VERSION; older beans get regular phone entries only.
        if (bean.getVcardVersion() >= RawContactBean.CURRENT_VCARD_VERSION) {
            RecycleSqlHelper.addPhoneOperationForVoiceBox(jsonArray, bean);
        }
    }

    private static void addContactNickNameFields(JSONArray jsonArray, RawContactBean bean) {
        RecycleSqlHelper.addNickNameOperation(jsonArray, bean);
    }

    private static void addContactEmailFields(JSONArray jsonArray, RawContactBean bean) {
        RecycleSqlHelper.addEmailOperation(jsonArray, bean);
    }

    private static void addContactAddressFields(JSONArray jsonArray, RawContactBean bean) {
        RecycleSqlHelper.addAddressOperation(jsonArray, bean);
    }

    private static void addContactOrganizationFields(JSONArray jsonArray, RawContactBean bean) {
        RecycleSqlHelper.addOrganizationOperation(jsonArray, bean);
    }

    private static void addContactNoteFields(JSONArray jsonArray, RawContactBean bean) {
        RecycleSqlHelper.addNoteOperation(jsonArray, bean);
    }

    private static void addContactWebSiteFields(JSONArray jsonArray, RawContactBean bean) {
        RecycleSqlHelper.addWebSiteOperation(jsonArray, bean);
    }

    private static void addContactImFields(JSONArray jsonArray, RawContactBean bean) {
        RecycleSqlHelper.addImOperation(jsonArray, bean);
    }

    private static void addContactEventFields(JSONArray jsonArray, RawContactBean bean) {
        RecycleSqlHelper.addEventOperation(jsonArray, bean);
    }

    private static void addContactRelationFields(JSONArray jsonArray, RawContactBean bean) {
        RecycleSqlHelper.addRelationOperation(jsonArray, bean);
    }

    private static void addContactGroupFields(JSONArray jsonArray, RawContactBean bean) {
        RecycleSqlHelper.addGroupOperation(jsonArray, bean);
    }

    /**
     * A null value is skipped silently. A JSONException is only logged, so that key is dropped and
     * building the backup continues.
     */
    private static void putDataToJson(JSONObject json, String key, String data) {
        if (data != null) {
            try {
                json.put(key, data);
            } catch (JSONException e) {
                HwLog.e(TAG, "[putDataJsonObj] has exception");
            }
        }
    }
}

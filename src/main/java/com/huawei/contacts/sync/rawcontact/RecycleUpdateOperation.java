/*
 * Queues ContentProviderOperations that update an existing recycle-table row, matched by
 * raw_contact_id. updateContactOperation rewrites the whole row through
 * RecycleInsertOperation.buildRecycleRawContactsOps with type 2. updateContactPartiallyOperation
 * writes the sync ids and, for certain flags, backup_unstruct. updateContactSyncTagOperation
 * writes only the sync ids; the caller applies the list.
 */
package com.huawei.contacts.sync.rawcontact;

import android.content.ContentProviderOperation;

import com.huawei.contacts.sync.rawcontact.RecycleSqlConstants.RecycleUri;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.JsonHelper;

import java.util.ArrayList;

public class RecycleUpdateOperation {
    private static final String TAG = "ContactUpdateOperation";

    /**
     * Returns true only when an update was appended; it returns false for a null bean, a bean not
     * in recycle state, or a null operation.
     */
    public static boolean updateContactOperation(ArrayList<ContentProviderOperation> operationList,
                                                 RawContactBean recycleRawContactBean) {
        if (recycleRawContactBean == null) {
            HwLog.w(TAG, "[updateContactOperation] recycle bean is null");
            return false;
        }
        if (!recycleRawContactBean.isRecycleState()) {
            HwLog.w(TAG, "[insertContactOperation] no recycle bean");
            return false;
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[updateContactOperation] " + "recycle bean.getGuid() = "
                    + recycleRawContactBean.getGuid() + ", vcard version = "
                    + recycleRawContactBean.getVcardVersion());
        }

        // Type 2 makes the shared builder produce an update matched on the bean id, carrying full
        // backup and backup_unstruct JSON.
        ContentProviderOperation ops = RecycleInsertOperation.buildRecycleRawContactsOps(2, recycleRawContactBean);

        if (ops == null) {
            HwLog.w(TAG, "[updateContactOperation] recycle update ops is null");
            return false;
        }
        operationList.add(ops);
        return true;
    }

    /**
     * @param operationList list the update operations are appended to
     * @param bean raw contact to update
     * @param updateType bit flags of the fields to update
     * @return always false
     */
    public static boolean updateContactPartiallyOperation(ArrayList<ContentProviderOperation> operationList,
                                                          RawContactBean bean, int updateType) {
        if (bean == null) {
            HwLog.w(TAG, "[updateContactPartiallyOperation] bean is null");
            return false;
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[updateContactPartiallyOperation] "
                    + ": bean.getGuid() = " + bean.getGuid() + ", vcard version = "
                    + bean.getVcardVersion());
        }

        // Both operations queued below select the same row by this id.
        final String rawId = bean.getId();

        // update the common fields for recycle raw_contact table
        ContentProviderOperation cpo = ContentProviderOperation.
                newUpdate(RecycleUri.RECYCLE_CONTACT_RAW_URI).
                withSelection("raw_contact_id" + "=?", new String[]{rawId}).
                withValue("sync1", bean.getUid()).
                withValue("sync2", bean.getGuid()).
                withValue("sync3", bean.getUnStructUid()).
                build();
        // The sync1-sync3 update is always queued, whatever updateType holds.
        operationList.add(cpo);

        // Bit 1 or bit 2 of updateType queues a second update. For example, 1, 2 or 3 queue it and
        // 4 does not; only backup_unstruct is rewritten and the backup column keeps its value.
        if (((updateType & 1) == 1)
                || ((updateType & 2) == 2)) {

            // update the recycle backup column here
            final ContentProviderOperation.Builder builder = ContentProviderOperation.
                    newUpdate(RecycleUri.RECYCLE_CONTACT_RAW_URI).
                    withSelection("raw_contact_id" + "=?", new String[]{rawId});
            builder.withValue("backup_unstruct", JsonHelper.buildUnStructDataJson(bean));
            operationList.add(builder.build());
        }
        return false;
    }

    /**
     * Queues one update of only sync1–sync3 on the row matching the bean id. Unlike
     * updateContactOperation, it does not check recycle state.
     */
    public static void updateContactSyncTagOperation(ArrayList<ContentProviderOperation> operationList,
                                                     RawContactBean bean) {
        if (bean == null) {
            HwLog.w(TAG, "[updateContactSyncTagOperation] bean is null");
            return;
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "[updateContactSyncTagOperation] " + bean.getGuid() + ", " +
                    bean.getVcardVersion());
        }
        final String rawId = bean.getId();

        ContentProviderOperation cpo = ContentProviderOperation.newUpdate(
                RecycleUri.RECYCLE_CONTACT_RAW_URI).
                withSelection("raw_contact_id" + "=?", new String[]{rawId}).
                withValue("sync1", bean.getUid()).
                withValue("sync2", bean.getGuid()).
                withValue("sync3", bean.getUnStructUid()).
                build();
        operationList.add(cpo);
    }
}

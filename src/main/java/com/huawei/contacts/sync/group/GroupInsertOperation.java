/*
 * Inserts a cloud group into the local contacts provider and links its member raw contacts to it.
 * The group row stores the title, uid as sync1, guid as sync2, a hash of the member uuids as
 * sync3, and the configured account. The new row's id is then read back from the returned uri and
 * stored on the bean. Next, raw contact ids for the member uuids are looked up, and a
 * group_membership data row is queued for each, sent in batches. "-1" is returned when the bean is
 * null, the insert returns no uri or no id can be read.
 */
package com.huawei.contacts.sync.group;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.IoUtil;
import com.huawei.contacts.sync.utils.SqlConstants;
import com.huawei.contacts.sync.utils.SqlHelper;

import java.util.ArrayList;

/**
 * Insert group to DB when sync CLOUD group to LOCAL
 */
public class GroupInsertOperation {
    /**
     * insertGroupsOperation insert group
     *
     * @param context the context
     * @param bean the group data
     * @return the ID of the insert group.
     * @throws SyncAplicationException exception
     */
    public static String insertGroupsOperation(Context context, GroupBean bean)
            throws SyncAplicationException {
        if (bean == null) {
            return "-1";
        }
        ContentValues value = new ContentValues();
        SqlHelper.putContentValue(value, "title", bean.getGroupName());
        SqlHelper.putContentValue(value, "sync1", bean.getUid());
        SqlHelper.putContentValue(value, "sync2", bean.getGuid());
        // This must run before the uuids are read, so that the hash and the raw contact lookup use
        // the sorted, deduplicated list that replaces the old one.
        bean.sortMember();
        ArrayList<String> uuids = bean.getRelateRawContactsUuids();

        // The hash is computed from the sorted, deduplicated uuid list.
        SqlHelper.putContentValue(value, "sync3",
                IoUtil.getGroupHash(uuids));
        value.put("account_name", ContactAccountConfig.getContactAccountName());
        value.put("account_type",
                ContactAccountConfig.getContactAccountNameType());

        Uri uri = context.getContentResolver().insert(
                SqlConstants.CONTACT_GROUP_URI, value);
        if (uri == null) {
            return "-1";
        }

        // Get insert ID.
        String groupId = null;
        try {
            // parseId reads the last path segment of the uri. If that fails, groupId stays null
            // and the method returns "-1" below.
            groupId = String.valueOf(ContentUris.parseId(uri));
        } catch (NumberFormatException e) {
            HwLog.e("GroupInsertOperation", "[insertGroupsOperation] NumberFormat error");
        } catch (UnsupportedOperationException e) {
            HwLog.e("GroupInsertOperation", "[insertGroupsOperation] UnsupportedOperation");
        }
        if (TextUtils.isEmpty(groupId)) {
            return "-1";
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i("GroupInsertOperation",
                "[insertGroupsOperation] " + bean.getGuid() + ", " + groupId);
        }

        // The bean takes the new id only after the group row exists.
        bean.setGroupId(groupId);
        // Update data table.
        ArrayList<String> rawContactIdArray = new ArrayList<>(10);
        // Fills rawContactIdArray in place with the ids matched by the member uuids.
        SqlHelper.getRawContactIdList(rawContactIdArray, context,
                SqlHelper.getRawContactUuidsForSelection(uuids, groupId));
        insertGroupId(rawContactIdArray, context, groupId);
        return groupId;
    }

    /**
     * Queues one data insert per raw contact, with mimetype group_membership and data1 set to the
     * new group id.
     */
    private static void insertGroupId(ArrayList<String> rawContactIdArray, Context context,
            String groupId) throws SyncAplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(10);
        // update contact data
        for (String rawContactId : rawContactIdArray) {
            operations.add(ContentProviderOperation.newInsert(SqlConstants.CONTACT_DATA_URI)
                    .withValue("raw_contact_id", rawContactId)
                    .withValue("mimetype",
                            "vnd.android.cursor.item/group_membership")
                    .withValue("data1",
                            groupId)
                    .build());
            // Sends a batch once 499 operations are queued.
            if (operations.size() == 499) {
                SqlHelper.batchOperations(context, operations);
            }
        }
        // update end
        if (!operations.isEmpty()) {
            // Sends whatever is still queued after the loop. No call is made when there are no
            // members.
            SqlHelper.batchOperations(context, operations);
        }
    }
}

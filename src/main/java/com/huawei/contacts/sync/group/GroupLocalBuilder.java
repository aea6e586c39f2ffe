/*
 * Loads the groups of the configured contact account from the contacts provider into a map keyed
 * by group id, optionally limited to given ids. Group rows are read first, creating or refreshing
 * one bean per id. Membership rows are then read and applied only to beans already in the map, so
 * the two queries must run in that order. Both queries share the same id filter and account
 * filters, and a null cursor from either ends the build with SyncAplicationException code 2006.
 */
package com.huawei.contacts.sync.group;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.StringUtil;

import java.util.Map;

public class GroupLocalBuilder {
    /**
     * Fills localGroupMap in place rather than returning a new map.
     */
    public static void buildLocalGroup(String[] needQueryGroupID, Map<String, GroupBean> localGroupMap, Context context) throws SyncAplicationException {
        // A null or empty id array means no id filter, so every non-deleted group of the account
        // is loaded.
        boolean queryAll = needQueryGroupID == null || needQueryGroupID.length == 0 ? true : false;
        if (queryAll && HwLog.IS_HWFLOW) {
            HwLog.i("GroupLocalBuilder", "[buildLocalGroup] all groups data need return");
        }

        // Both selection builders place the joined ids directly inside an IN (...) list; null
        // leaves that clause out.
        String groupIds = queryAll ? null : StringUtil.arrayToString(needQueryGroupID, ",");

        // Must come before buildWithData, which skips membership rows whose group is not yet in
        // the map.
        buildWithGroup(context, groupIds, localGroupMap);
        buildWithData(context, groupIds, localGroupMap);
    }

    private static void buildWithGroup(Context context, String groupIds, Map<String, GroupBean> gid2grpMap) throws SyncAplicationException {
        String selection = buildSelectionForGroup(groupIds);

        // Order matches the two placeholders in the selection: account name, then account type.
        String[] selectionArgs = {ContactAccountConfig.getContactAccountName(), ContactAccountConfig.getContactAccountNameType()};
        ContentResolver cr = context.getContentResolver();

        Cursor groupCur = null;
        try {
            groupCur = cr.query(ContactsContract.Groups.CONTENT_URI,
                                GroupSqlConstants.sGroupProjection,
                                selection,
                                selectionArgs,
                                null);
            if (groupCur == null) {
                HwLog.e("GroupLocalBuilder", "[buildWithGroup] group groupCur, cursor return null");
                throw new SyncAplicationException(2006, "GroupLocalBuilder group groupCur, cursor return null");
            }
            if (groupCur.moveToFirst()) {
                do {
                    // The id is read as an int and turned back into a string, so map keys are
                    // plain decimal text such as "12".
                    String gid = String.valueOf(groupCur.getInt(GroupSqlConstants.GROUP_DATA_GROUPID_INDEX));
                    // An existing bean for this id is updated in place, keeping any fields set
                    // elsewhere; otherwise a new one is created.
                    GroupBean group = gid2grpMap.get(gid);
                    if (group == null) {
                        group = new GroupBean();
                    }

                    group.setGroupId(gid);
                    group.setGroupName(groupCur.getString(GroupSqlConstants.GROUP_DATA_TITLE_INDEX));
                    // Columns 5 and 6 of the group projection are SYNC1 and SYNC2, which supply
                    // the bean's uid and guid.
                    group.setUid(groupCur.getString(5));
                    group.setGuid(groupCur.getString(6));
                    group.setGroupIsReadOnly(groupCur.getString(GroupSqlConstants.GROUP_DATA_ISREADONLY_INDEX));
                    group.setVersion(groupCur.getString(GroupSqlConstants.GROUP_DATA_VERSION_INDEX));
                    group.setDirty(groupCur.getString(GroupSqlConstants.GROUP_DATA_DIRTY_INDEX));

                    gid2grpMap.put(gid, group);
                } while (groupCur.moveToNext());
            }
        } finally {
            if (groupCur != null) {
                groupCur.close();
            }
        }
    }

    /**
     * With groupIds "3,7" this gives "_id IN (3,7) AND deleted=0 AND account_name=? AND
     * account_type=?"; with null the IN clause is left out.
     */
    private static String buildSelectionForGroup(String groupIds) {
        StringBuilder selection = new StringBuilder();
        if (groupIds != null) {
            selection.append(ContactsContract.Groups._ID);
            selection.append(" IN (");
            selection.append(groupIds);
            selection.append(") AND ");
        }
        selection.append(ContactsContract.Groups.DELETED).append("=0 AND ");
        selection.append(ContactsContract.Groups.ACCOUNT_NAME).append("=? AND ").append(ContactsContract.Groups.ACCOUNT_TYPE).append("=?");

        return selection.toString();
    }


    private static void buildWithData(Context context, String groupIds, Map<String, GroupBean> gid2grpMap) throws SyncAplicationException {
        String selection = buildSelectionForData(groupIds);

        // Order matches the selection's placeholders: membership mimetype, account name, account
        // type.
        String[] selectionArgs = {
                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                ContactAccountConfig.getContactAccountName(),
                ContactAccountConfig.getContactAccountNameType()
        };
        ContentResolver cr = context.getContentResolver();

        // oldGid and group cache the last looked-up group, so the map is consulted once per run of
        // equal ids; this relies on the query's sort by group row id keeping each group's rows
        // together.
        String oldGid = "";
        String gid;
        GroupBean group = null;
        Cursor dataCur = null;
        try {
            dataCur = cr.query(ContactsContract.RawContactsEntity.CONTENT_URI, GroupSqlConstants.sGroupDataProjection, selection,
                    selectionArgs, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);
            if (dataCur == null) {
                HwLog.e("GroupLocalBuilder", "[buildWithData] group dataCur, cursor return null");
                throw new SyncAplicationException(2006, "GroupLocalBuilder group dataCur, cursor return null");
            }

            if (dataCur.moveToFirst()) {
                do {
                    gid = dataCur.getString(GroupSqlConstants.GROUP_DATA_GROUPID_INDEX);
                    // Example: rows for groups 3, 3, 7 cause two map lookups, one for 3 and then
                    // one for 7.
                    if (!gid.contentEquals(oldGid)) {
                        group = gid2grpMap.get(gid);
                        oldGid = gid;
                    }

                    // Membership rows for groups not loaded by buildWithGroup are ignored.
                    if (group != null) {
                        group.setRawContactId(dataCur.getString(GroupSqlConstants.GROUP_DATA_RAW_CONTACT_ID_INDEX));
                        group.setRelateRawContactsUuid(dataCur.getString(GroupSqlConstants.GROUP_DATA_RAWCONTACT_UUID_INDEX));
                        group.setRelateRawContactGuid(dataCur.getString(GroupSqlConstants.GROUP_DATA_RAWCONTACT_GUID_INDEX));
                    }
                } while (dataCur.moveToNext());
            }
        } finally {
            if (dataCur != null) {
                dataCur.close();
            }
        }
    }

    private static String buildSelectionForData(String groupIds) {
        StringBuilder selection = new StringBuilder();
        // With groupIds "3,7" this yields "mimetype=? AND data1 IN (3,7) AND deleted=0 AND
        // account_name=? AND account_type=?"; with null the IN clause is dropped.
        selection.append("mimetype").append("=? AND ");
        if (groupIds != null) {
            selection.append(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID).append(" IN (").append(groupIds).append(") AND ");
        }
        selection.append("deleted").append("=0 AND ").append(ContactsContract.RawContacts.ACCOUNT_NAME).append("=? AND ").append(ContactsContract.RawContacts.ACCOUNT_TYPE).append("=?");

        return selection.toString();
    }

}

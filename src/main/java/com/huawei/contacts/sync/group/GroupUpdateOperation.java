/*
 * Writes one synced group back to the contacts provider and brings its membership in line with the
 * group's member list. The group row gets its title, SYNC1, SYNC2 and a SYNC3 hash of the member
 * UUIDs. Current member raw contact ids are then read from the Data table, the wanted ids are
 * resolved from the UUIDs, and the difference is applied as membership inserts and deletes. An
 * empty or null member list removes every current membership. Operations are sent in
 * ContentProviderOperation batches, flushed whenever a list reaches 499 entries.
 */
package com.huawei.contacts.sync.group;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.ContactsContract;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.contacts.sync.utils.ExceptionParser;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.IoUtil;
import com.huawei.contacts.sync.utils.SqlConstants;
import com.huawei.contacts.sync.utils.SqlHelper;

import java.util.ArrayList;
import java.util.List;

public class GroupUpdateOperation {
	/**
	 * Throws code 2005 for a null group and code 2006 when the current membership cannot be read.
	 */
	public static void updateGroupsOperation(Context context, GroupBean group) throws SyncAplicationException {
		if (group == null) {
			throw new SyncAplicationException(2005, "[updateGroupsOperation] group data is null");
		}
		ContentValues values = new ContentValues();
		String groupId = group.getGroupId();
		if (HwLog.IS_HWFLOW) {
			HwLog.i("GroupUpdateOperation", "[updateGroupsOperation] " + group.getGuid() + ", " + groupId);
		}
		SqlHelper.putContentValue(values, ContactsContract.Groups.TITLE, group.getGroupName());
		values.putNull(ContactsContract.Groups.TITLE_RES);
		SqlHelper.putContentValue(values, ContactsContract.Groups.SYNC1, group.getUid());
		SqlHelper.putContentValue(values, ContactsContract.Groups.SYNC2, group.getGuid());

		// Runs before the member list is read, so the SYNC3 hash is computed from the list as
		// sortMember leaves it.
		group.sortMember();
		ArrayList<String> contactUuids = group.getRelateRawContactsUuids();
		SqlHelper.putContentValue(values, ContactsContract.Groups.SYNC3, IoUtil.getGroupHash(contactUuids));

		ContentResolver cr = context.getContentResolver();
		// Only the row whose _id equals the group id is updated; the number of updated rows is not
		// checked.
		cr.update(SqlConstants.CONTACT_GROUP_URI, values, "_id=?", new String[] {
			groupId
		});

		List<String> oldRawList = new ArrayList<>();
		// Current members come from group_membership rows whose data1 holds this group id.
		getRawContactListWithData(oldRawList, context, groupId);

		// With no wanted members, every current membership row of the group is deleted.
		if ((contactUuids == null) || (contactUuids.isEmpty()))
		{
			detachGroupRelationship(oldRawList, context, groupId);
		}
		else
		{
			// SqlHelper finds the wanted raw contact ids from the UUID list and the group id.
			String selection = SqlHelper.getRawContactUuidsForSelection(contactUuids, groupId);
			ArrayList<String> contactRawList = new ArrayList<>();
			SqlHelper.getRawContactIdList(contactRawList, context, selection);
			ArrayList<String> newList = new ArrayList<>();
			ArrayList<String> deleteList = new ArrayList<>();
			int newIndex = 0;
			int deleteIndex = 0;
			// Two-way list difference: with old ids [1,2] and wanted ids [2,3], newList is [3] and
			// deleteList is [1]; ids in both lists are left alone.
			for (newIndex = 0; newIndex < contactRawList.size(); newIndex++) {
				if (!oldRawList.contains(contactRawList.get(newIndex))) {
					newList.add(contactRawList.get(newIndex));
				}
			}
			for (deleteIndex = 0; deleteIndex < oldRawList.size(); deleteIndex++) {
				if (!contactRawList.contains(oldRawList.get(deleteIndex))) {
					deleteList.add(oldRawList.get(deleteIndex));
				}
			}
			if (HwLog.IS_HWFLOW) {
				HwLog.i("GroupUpdateOperation", "[updateGroupsOperation] : newList: " + newList.toString() + "; deleteList:" + deleteList.toString());
			}
			addAndDetachGroupRelationship(context, newList, deleteList, groupId);
		}
	}

	private static void getRawContactListWithData(List<String> rawList, Context context, String groupId) throws SyncAplicationException {
		String[] dataProjection = {
			ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID
		};

		Cursor dataCur = null;
		try {
			dataCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, dataProjection,
					"mimetype=? AND data1=?", new String[] {
						"vnd.android.cursor.item/group_membership", groupId
					}, null);
			// A null cursor is reported as code 2006 rather than treated as an empty group.
			if (dataCur != null) {
				if (dataCur.moveToFirst()) {
					do {
						rawList.add(dataCur.getString(0));
					} while (dataCur.moveToNext());
				}
			} else {
				HwLog.e("GroupUpdateOperation", "[getRawContactListWithData] getContactWithGroup cursor return null");
				throw new SyncAplicationException(2006, "GroupUpdateOperation [getRawContactListWithData] cursor return null");
			}
		} catch (SQLException sqle) {
			HwLog.e("GroupUpdateOperation", "[getRawContactListWithData] " + ExceptionParser.getExceptionTag("SQLException"));
			throw new SyncAplicationException(2006, "GroupUpdateOperation [getRawContactListWithData] " + ExceptionParser.getExceptionTag("SQLException"));
		} catch (Exception e) {
			throw new SyncAplicationException(2006, "GroupUpdateOperation [getRawContactListWithData] ");
		} finally {
			if (dataCur != null) {
				dataCur.close();
			}
		}
	}

	private static void detachGroupRelationship(List<String> deleteRawList, Context context, String groupId) throws SyncAplicationException {
		if ((deleteRawList == null) || (deleteRawList.isEmpty())) {
			HwLog.w("GroupUpdateOperation", "[detachGroupRelationship] don't have rawContacts to detach.");
		} else {
			if (HwLog.IS_HWFLOW) {
				HwLog.i("GroupUpdateOperation", "[detachGroupRelationship] Group : " + groupId + " need detach rawContacts which belong to.");
			}
			// Each delete targets one raw contact's membership row for this group; the arguments
			// follow getSelectionForData's order: raw contact id, mimetype, group id.
			String dataSelection = getSelectionForData();
			ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
			for (String deleteId : deleteRawList) {
				operationList.add(ContentProviderOperation.newDelete(SqlConstants.CONTACT_DATA_URI)
						.withSelection(dataSelection, new String[] {
					deleteId, "vnd.android.cursor.item/group_membership", groupId
				}).build());
				// A batch is sent when the list holds 499 operations; the remainder goes after the
				// loop.
				if (operationList.size() == 499) {
					SqlHelper.batchOperations(context, operationList);
				}
			}
			if (!operationList.isEmpty()) {
				SqlHelper.batchOperations(context, operationList);
			}
		}
	}

	private static void addAndDetachGroupRelationship(Context context, List<String> newList, List<String> deleteList, String groupId) throws SyncAplicationException {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
		if (!newList.isEmpty()) {
			if (HwLog.IS_HWFLOW) {
				HwLog.i("GroupUpdateOperation", "[addAndDetachGroupRelationship] newInsert contact to group.");
			}
			for (String rawId : newList) {
				// Each insert adds a group_membership Data row that links the raw contact to this
				// group through data1.
				operationList.add(ContentProviderOperation.newInsert(SqlConstants.CONTACT_DATA_URI).withValue("raw_contact_id", rawId)
						.withValue("mimetype", "vnd.android.cursor.item/group_membership").withValue("data1", groupId)
						.build());
				if (operationList.size() == 499) {
					SqlHelper.batchOperations(context, operationList);
				}
			}
		}
		// Inserts and deletes share one operation list, so a batch may mix both, with inserts
		// queued first.
		String dataSelection = getSelectionForData();
		if (!deleteList.isEmpty()) {
			for (String deleteId : deleteList) {
				operationList.add(ContentProviderOperation.newDelete(SqlConstants.CONTACT_DATA_URI)
						.withSelection(dataSelection, new String[] {
					deleteId, "vnd.android.cursor.item/group_membership", groupId
				}).build());
				if (operationList.size() == 499) {
					SqlHelper.batchOperations(context, operationList);
				}
			}
		}
		try {
			if (!operationList.isEmpty()) {
				SqlHelper.batchOperations(context, operationList);
			}
		} finally {
			// The caller's lists are emptied even when the final batch throws.
			newList.clear();
			deleteList.clear();
		}
	}

	/**
	 * Produces "raw_contact_id=? AND mimetype=? AND data1=?"; every caller passes its arguments in
	 * that order.
	 */
	private static String getSelectionForData() {
		return new StringBuilder().append("raw_contact_id").append("=? AND ").append("mimetype").append("=? AND ").append("data1").append("=?")
				.toString();
	}
}

/*
 * Reads, inserts, updates and deletes contacts-provider rows (raw contacts, groups, the recycle
 * table and call logs) for a sync flow, collecting the writes into ContentProviderOperation
 * batches. Most writes are applied in batches capped near 499 operations, and the insert and
 * update paths also flush after 40 photos or 204800 photo bytes. The two mode flags, set before an
 * insert or update, decide which builder turns a RawContactBean into operations and whether
 * updates first look up local raw contact ids by sync1. A normal insert maps each bean to the URI
 * returned for its first operation, which gives the new raw contact id in list order. Batch
 * failures mostly become a SyncAplicationException with a numeric code, while the query and delete
 * helpers log the error and return null or partial data.
 */
package com.huawei.contacts.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.contacts.sync.group.GroupBean;
import com.huawei.contacts.sync.group.GroupInsertOperation;
import com.huawei.contacts.sync.profile.ProfileInsertOperation;
import com.huawei.contacts.sync.rawcontact.ContactExInsertOperation;
import com.huawei.contacts.sync.rawcontact.ContactExUpdateOperation;
import com.huawei.contacts.sync.rawcontact.ContactInsertOperation;
import com.huawei.contacts.sync.rawcontact.ContactUpdateOperation;
import com.huawei.contacts.sync.rawcontact.RawContactBean;
import com.huawei.contacts.sync.rawcontact.RecycleInsertOperation;
import com.huawei.contacts.sync.rawcontact.RecycleSqlConstants;
import com.huawei.contacts.sync.rawcontact.RecycleUpdateOperation;
import com.huawei.contacts.sync.utils.Bean;
import com.huawei.contacts.sync.utils.ContactAccountConfig;
import com.huawei.contacts.sync.utils.ExceptionParser;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.IoUtil;
import com.huawei.contacts.sync.utils.ParseHelper;
import com.huawei.contacts.sync.utils.RecycleSqlHelper;
import com.huawei.contacts.sync.utils.SqlConstants;
import com.huawei.contacts.sync.utils.SqlHelper;
import com.huawei.contacts.sync.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataHelper {
    /**
     * Built in the static block: rows flagged deleted=1 whose account_type is the sync account
     * type or null. It is used for both the raw contacts table and the groups table.
     */
    private static final String SELECTION_DELETED_RAW_CONTACTS;
    /**
     * Matches rows whose account_type is not in the configured block list, or is null, with no
     * deleted condition. The block list text goes inside one pair of quotes.
     */
    private static final String SELECTION_DELETED_PROFILE_RAW_CONTACTS;
    /**
     * Selects recycle-table rows with deleted=1 and dirty=1 whose delete_account equals the sync
     * account type.
     */
    private static final String SELECTION_DELETED_DIRTY_RAW_CONTACTS;
    /**
     * The single sync1 column, read by index 0 in getRawContactUuidHash.
     */
    private static final String[] UUID_IN_GROUP_PROJECTION;
    private static final String[] DISPLAY_PHOTO_ID_PROJECTION;
    private static final String[] LOCAL_ID_NORMAL_PROJECTION;
    private static final String[] LOCAL_ID_RECYCLE_PROJECTION;
    private static final String[] GROUP_LOCAL_ID_PROJECTION;
    /**
     * Passed to the operation builders and lookups that need a Context. mResolver is taken from it
     * once, in the constructor.
     */
    private Context mContext;
    private ContentResolver mResolver;
    /**
     * When true, inserts use the ContactEx builder, updates resolve local raw contact ids by sync1
     * first, and applyPatch skips result offsets that fall outside the returned array.
     */
    private boolean mIsDeviceLocalSync = false;
    /**
     * When true, inserts go through the profile builder. convertToOperation checks it before
     * mIsDeviceLocalSync, so it takes precedence.
     */
    private boolean mIsSyncProfile = false;

    public DataHelper(Context context) {
        this.mContext = context;
        this.mResolver = context.getContentResolver();
    }

    /**
     * Deletes, one at a time through its lookup URI, every aggregate contact this resolver can
     * see, not only those of the sync account. A null cursor deletes nothing. Any error is logged,
     * ends the loop and is not rethrown.
     */
    public void deleteAllContacts() {
        try (Cursor cursor = this.mResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"lookup"}, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Deleting through the lookup URI removes the aggregate contact together with
                    // its raw contacts.
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, cursor.getString(cursor.getColumnIndex("lookup")));
                    this.mResolver.delete(uri, null, null);
                }
            }
        } catch (SQLException e) {
            HwLog.e("DataHelper", "[deleteAllContacts] " + ExceptionParser.getExceptionTag("SQLException"));
        } catch (SecurityException e) {
            HwLog.e("DataHelper", "[deleteAllContacts] " + ExceptionParser.getExceptionTag("SecurityException"));
        } catch (Exception e) {
            HwLog.e("DataHelper", "[deleteAllContacts] Exception");
        }
    }

    /**
     * Removes raw contacts already marked deleted that belong to the sync account type or to no
     * account. Provider exceptions reach the caller.
     */
    public void deleteAllRawContactsWithDeletedTag() {
        this.mResolver.delete(SqlConstants.CONTACT_RAW_URI, SELECTION_DELETED_RAW_CONTACTS, null);
    }

    /**
     * Deletes profile raw contacts by account type alone, using
     * SELECTION_DELETED_PROFILE_RAW_CONTACTS.
     */
    public void deleteAllProfileRawContacts() {
        this.mResolver.delete(SqlConstants.PROFILE_RAW_CONTACT_URI, SELECTION_DELETED_PROFILE_RAW_CONTACTS, null);
    }

    /**
     * Applies the raw-contact deleted selection to the groups table, which also has deleted and
     * account_type columns.
     */
    public void deleteAllGroupsWithDeletedTag() {
        this.mResolver.delete(SqlConstants.CONTACT_GROUP_URI, SELECTION_DELETED_RAW_CONTACTS, null);
    }

    /**
     * Inserts the groups one at a time and returns their ids in input order. The first bean whose
     * insert yields "-1" aborts with code 2007, and the groups inserted before it stay inserted.
     */
    public List<String> insertGroups(List<GroupBean> list) throws SyncAplicationException {
        List<String> result = new ArrayList(10);
        for (GroupBean bean : list) {
            String groupId = GroupInsertOperation.insertGroupsOperation(this.mContext, bean);
            if ("-1".equals(groupId)) {
                throw new SyncAplicationException(2007, "insert group error");
            }
            result.add(groupId);
        }
        return result;
    }

    /**
     * A recycle insert returns the ids carried by the non-null beans. A normal insert returns one
     * new local raw contact id per bean, with null where no result was read.
     */
    public List<String> insertRawContacts(List<RawContactBean> list, boolean isRecycle) throws SyncAplicationException {
        if (isRecycle) {
            return insertRecycleRawContacts(list);
        }
        return insertNormalRawContacts(list);
    }

    /**
     * Must be set before insertRawContacts or updateRawContact to take effect. This class never
     * resets it.
     */
    public void setDeviceLocalSync(boolean value) {
        this.mIsDeviceLocalSync = value;
    }

    public void setSyncProfile(boolean isSyncProfile) {
        this.mIsSyncProfile = isSyncProfile;
    }

    /**
     * Builds recycle-table insert operations and flushes them whenever 499 operations, 40 photos
     * or 204800 photo bytes are reached, then applies the remainder. Batch results are not read.
     * The returned ids come from the beans, so each id is added before its batch is applied. A
     * failed batch throws 20081, and the batches applied before it stay committed.
     */
    private List<String> insertRecycleRawContacts(List<RawContactBean> list) throws SyncAplicationException {
        if (list == null || list.isEmpty()) {
            return new ArrayList(0);
        }
        ArrayList<ContentProviderOperation> operationList = new ArrayList(list.size());
        List<String> result = new ArrayList(list.size());
        int pictureCount = 0;
        int totalPictureSize = 0;
        for (RawContactBean bean : list) {
            // A null bean is skipped and adds no id.
            if (bean != null) {
                RecycleInsertOperation.insertContactOperation(operationList, bean);
                result.add(bean.getId());
                if (bean.getPhoto() != null) {
                    pictureCount++;
                    totalPictureSize += bean.getPhoto().length;
                }
                // The check runs after each whole bean, so one bean's operations can push a batch
                // past 499. The counters restart only after a successful apply.
                if (operationList.size() >= 499 || pictureCount >= 40 || totalPictureSize >= 204800) {
                    try {
                        this.mResolver.applyBatch("com.android.contacts", operationList);
                        operationList.clear();
                        pictureCount = 0;
                        totalPictureSize = 0;
                    } catch (RemoteException e) {
                        HwLog.e("DataHelper", "insertRecycleRawContacts, Remote or OperationApplication error");
                        throw new SyncAplicationException(20081, "DataHelper insertRecycleRawContacts.common. ApplyBatch failed");
                    } catch (OperationApplicationException e) {
                        HwLog.e("DataHelper", "insertRecycleRawContacts, Remote or OperationApplication error");
                        throw new SyncAplicationException(20081, "DataHelper insertRecycleRawContacts.common. ApplyBatch failed");
                    }
                }
            }
        }
        if (operationList.size() > 0) {
            try {
                this.mResolver.applyBatch("com.android.contacts", operationList);
            } catch (RemoteException e) {
                HwLog.e("DataHelper", "insertRecycleRawContacts, Remote or OperationApplication error");
                throw new SyncAplicationException(20081, "DataHelper insertRecycleRawContacts.common. ApplyBatch failed");
            } catch (OperationApplicationException e) {
                HwLog.e("DataHelper", "insertRecycleRawContacts, Remote or OperationApplication error");
                throw new SyncAplicationException(20081, "DataHelper insertRecycleRawContacts.common. ApplyBatch failed");
            }
        }
        return result;
    }

    /**
     * Applies one batch and returns its results. A RemoteException or
     * OperationApplicationException throws code 2008. An IllegalArgumentException is only logged
     * and yields null, which applyPatch treats like an empty result.
     */
    private ContentProviderResult[] tryApplyBatch(ArrayList<ContentProviderOperation> operationList) throws SyncAplicationException {
        ContentProviderResult[] cpresults = null;
        try {
            cpresults = this.mResolver.applyBatch("com.android.contacts", operationList);
            if (HwLog.IS_HWFLOW) {
                HwLog.i("DataHelper", "insertNormalRawContacts.common. ApplyBatch ok.");
            }
        } catch (RemoteException e) {
            HwLog.e("DataHelper", "insertNormalRawContacts.common. ApplyBatch failed");
            throw new SyncAplicationException(2008, "DataHelper insertNormalRawContacts.common. ApplyBatch failed");
        } catch (OperationApplicationException e) {
            HwLog.e("DataHelper", "insertNormalRawContacts.common. ApplyBatch failed");
            throw new SyncAplicationException(2008, "DataHelper insertNormalRawContacts.common. ApplyBatch failed");
        } catch (IllegalArgumentException e) {
            HwLog.e("DataHelper", "insertNormalRawContacts.common. ApplyBatch failed for IllegalArgumentException, batch size:" + operationList.size());
        }
        return cpresults;
    }

    /**
     * Splits the beans into batches and fills results so that results[k] holds the first-operation
     * result of list.get(k). A batch is flushed at 450 operations, at 40 photos or 204800 photo
     * bytes, or when a contact had to be rolled back. patchStart is the list index of the batch's
     * first contact, and applyPatch uses it to map positions within the batch back to positions in
     * the list.
     */
    private ContentProviderResult[] operationsForPatch(List<RawContactBean> list, ContentProviderResult[] results) throws SyncAplicationException {
        int pictureCount = 0;
        int totalPictureSize = 0;
        int patchStart = 0;
        ArrayList<ContentProviderOperation> operationList = new ArrayList(10);
        int size = list.size();
        // Sized to the list length, which is the most contacts one batch can hold.
        int[] operationOffsets = new int[size];
        int batchCount = 0;
        int i = 0;
        // i only advances when the raw contact fitted into the current batch; otherwise it is retried in the next one
        while (i < size) {
            // Lets isRawcontactAdded roll back exactly this contact's operations.
            int preOperationCount = operationList.size();
            // Taken before conversion, so this is the offset of this contact's first operation
            // within the current batch. If the contact is rolled back, the slot is overwritten
            // after batchCount resets to 0.
            operationOffsets[batchCount] = operationList.size();
            convertToOperation(operationList, list, i);
            boolean isAdded = isRawcontactAdded(operationList, preOperationCount, batchCount);
            // Photo totals count only contacts that stayed in the batch, so a rolled-back contact
            // is counted once, in the batch where it is retried.
            if (isAdded && list.get(i).getPhoto() != null) {
                pictureCount++;
                totalPictureSize += list.get(i).getPhoto().length;
            }
            if (isAdded) {
                i++;
                batchCount++;
            }
            boolean needApplyPatch = pictureCount >= 40 || totalPictureSize >= 204800;
            // A rollback (isAdded false) flushes the batch without the rejected contact, which is
            // then rebuilt at the same i in an empty batch. Example: contacts of 300 and 200
            // operations sum to 500. The second contact is removed, the first is applied alone,
            // and the second starts the next batch.
            if (operationList.size() >= 450 || !isAdded || needApplyPatch) {
                applyPatch(results, operationOffsets, patchStart, operationList, batchCount);
                operationList.clear();
                pictureCount = 0;
                totalPictureSize = 0;
                batchCount = 0;
                // i has already moved past every contact of the applied batch, so it marks where
                // the next batch's results begin.
                patchStart = i;
            }
        }
        // Flushes the last batch, which reached none of the thresholds.
        if (!operationList.isEmpty()) {
            applyPatch(results, operationOffsets, patchStart, operationList, batchCount);
        }
        return results;
    }

    /**
     * Copies, for each of the batchCount contacts in this batch, the result at that contact's
     * first-operation offset into results[patchStart + index]. If the batch returned no results,
     * those slots stay null.
     */
    private void applyPatch(ContentProviderResult[] results, int[] operationOffsets, int patchStart, ArrayList<ContentProviderOperation> operationList, int batchCount) throws SyncAplicationException {
        ContentProviderResult[] patchResults = tryApplyBatch(operationList);
        if (patchResults == null || patchResults.length == 0) {
            HwLog.e("DataHelper", "patchResult is null or patchResult length == 0");
            return;
        }
        int index;
        // In this mode, an offset beyond the returned results leaves that contact's slot null
        // instead of indexing past the array.
        if (this.mIsDeviceLocalSync) {
            for (index = 0; index < batchCount; index++) {
                if (operationOffsets[index] < patchResults.length) {
                    results[patchStart + index] = patchResults[operationOffsets[index]];
                }
            }
            return;
        }
        // ContentResolver.applyBatch returns one result per submitted operation, so each recorded
        // offset indexes a result here.
        for (index = 0; index < batchCount; index++) {
            results[patchStart + index] = patchResults[operationOffsets[index]];
        }
    }

    /**
     * If the batch would go over 499 operations there are two cases. When this contact is the only
     * one in the batch (batchCount == 0), its operations are cut to the first 499 and it is kept, so an
     * oversized contact cannot be retried forever. Otherwise its operations are removed and false
     * is returned, so the caller flushes and retries it. For example, with 480 operations already
     * batched, a contact adding 30 reaches 510: entries 480..509 are removed.
     */
    private boolean isRawcontactAdded(ArrayList<ContentProviderOperation> operationList, int preOperationCount, int batchCount) {
        if (operationList.size() > 499) {
            if (batchCount == 0) {
                HwLog.w("DataHelper", "insertNormalRawContacts. too many data in one raw contact.");
                operationList.subList(499, operationList.size()).clear();
            } else {
                HwLog.i("DataHelper", "insertNormalRawContacts. too many data. rollback.");
                operationList.subList(preOperationCount, operationList.size()).clear();
                return false;
            }
        }
        return true;
    }

    /**
     * Appends one bean's insert operations. The profile flag is checked first, then the
     * device-local flag, and otherwise the standard builder is used.
     */
    private void convertToOperation(ArrayList<ContentProviderOperation> operationList, List<RawContactBean> list, int rawcontactIndex) {
        if (this.mIsSyncProfile) {
            HwLog.i("DataHelper", "do insert profile with the way of watch health");
            ProfileInsertOperation.insertContactOperation(operationList, list.get(rawcontactIndex), this.mIsSyncProfile);
        } else if (this.mIsDeviceLocalSync) {
            HwLog.i("DataHelper", "do insert contact with the way of watch health");
            ContactExInsertOperation.insertContactOperation(operationList, list.get(rawcontactIndex));
        } else {
            ContactInsertOperation.insertContactOperation(operationList, list.get(rawcontactIndex));
        }
    }

    /**
     * Each returned id is the last path segment of the result URI for that bean's first operation.
     * A bean whose batch returned nothing gives null. Example: a result URI whose last segment is
     * 57 yields "57".
     */
    private List<String> insertNormalRawContacts(List<RawContactBean> list) throws SyncAplicationException {
        if (list == null || list.isEmpty()) {
            return new ArrayList(0);
        }
        ContentProviderResult[] results = new ContentProviderResult[list.size()];
        // Fills results in place and returns that same array, so the return value is not needed.
        operationsForPatch(list, results);
        List<String> result = new ArrayList(list.size());
        int length = results.length;
        for (int i = 0; i < length; i++) {
            ContentProviderResult item = results[i];
            String rawContactId = item == null ? null : item.uri.getLastPathSegment();
            result.add(rawContactId);
        }
        return result;
    }

    /**
     * Writes sync1, sync2 and sync3 onto each contact or group row matched by both id and version,
     * so a row whose version changed since the bean was read is left as it is. Only the types
     * contact and group are handled. Any other type, an empty type or an empty list does nothing.
     */
    public void updateData(String dataType, List<Bean> beans, boolean isRecycle) throws SyncAplicationException {
        if (beans != null && beans.size() != 0 && !TextUtils.isEmpty(dataType) && ("contact".contentEquals(dataType) || "group".contentEquals(dataType))) {
            List<ContentProviderOperation> operationList = new ArrayList(10);
            boolean isGroup;
            Uri uri;
            String selection;
            if ("group".contentEquals(dataType)) {
                isGroup = true;
                uri = ContactsContract.Groups.CONTENT_URI;
                selection = "_id=? and version=?";
            } else {
                isGroup = false;
                // Recycle rows are keyed by raw_contact_id rather than _id.
                if (isRecycle) {
                    uri = RecycleSqlConstants.RecycleUri.CONTENT_URI;
                    selection = "raw_contact_id=? and version=?";
                } else {
                    uri = ContactsContract.RawContacts.CONTENT_URI;
                    selection = "_id=? and version=?";
                }
            }
            if (HwLog.IS_HWDBG) {
                HwLog.d("DataHelper", "[updateData] dataType = " + dataType + "; " + StringUtil.beanToStringForLog(beans));
            }
            for (Bean item : beans) {
                // For contacts, sync3 is the bean's UnStructUid. A GroupBean replaces it with a
                // hash over its related raw contact uuids.
                String hash = item.getUnStructUid();
                if (isGroup && (item instanceof GroupBean)) {
                    hash = IoUtil.getGroupHash(((GroupBean) item).getRelateRawContactsUuids());
                }
                operationList.add(ContentProviderOperation.newUpdate(uri).withValue("sync1", item.getUid()).withValue("sync2", item.getGuid()).withValue("sync3", hash).withSelection(selection, new String[]{item.getId(), item.getVersion()}).build());
            }
            applyBatch(operationList);
        }
    }

    /**
     * Updates every bean in full. The overload below can pass a per-bean int from updateIndexList
     * to the partial update builders.
     */
    public void updateRawContact(List<RawContactBean> beans, List<String> results, boolean isRecycle) throws SyncAplicationException {
        if (isRecycle) {
            updateRecycleRawContact(beans, null, results);
        } else {
            updateNormalRawContact(beans, null, results);
        }
    }

    /**
     * updateIndexList is read at the same index as beans, so when it is non-empty it must be at
     * least as long as beans. If results is not null, it collects the ids of beans whose builder
     * reported an update.
     */
    public void updateRawContact(List<RawContactBean> beans, List<Integer> updateIndexList, List<String> results, boolean isRecycle) throws SyncAplicationException {
        if (isRecycle) {
            updateRecycleRawContact(beans, updateIndexList, results);
        } else {
            updateNormalRawContact(beans, updateIndexList, results);
        }
    }

    /**
     * Sets the sync tags on groups matched by _id alone, without the version check used in
     * updateData. Beans that are not GroupBean are skipped.
     */
    public void updateGroupOnlySyncTag(List<Bean> beans) throws SyncAplicationException {
        List<ContentProviderOperation> operationList = new ArrayList(10);
        for (Bean bean : beans) {
            if (bean instanceof GroupBean) {
                GroupBean group = (GroupBean) bean;
                operationList.add(ContentProviderOperation.newUpdate(SqlConstants.CONTACT_GROUP_URI).withValue("sync1", group.getUid()).withValue("sync2", group.getGuid()).withValue("sync3", IoUtil.getGroupHash(group.getRelateRawContactsUuids())).withSelection("_id=?", new String[]{group.getId()}).build());
            }
        }
        applyBatch(operationList);
    }

    public void updateRawContactOnlySyncTag(List<RawContactBean> beans, boolean isRecycle) throws SyncAplicationException {
        if (isRecycle) {
            updateRecycleRawContactOnlySyncTag(beans);
        } else {
            updateNormalRawContactOnlySyncTag(beans);
        }
    }

    /**
     * Builds sync-tag updates for recycle rows. Once more than 499 operations are queued they go
     * through applyBatch, whose failures throw 2007. The remainder is applied directly, and a
     * failure there throws 20071.
     */
    private void updateRecycleRawContactOnlySyncTag(List<RawContactBean> beans) throws SyncAplicationException {
        try {
            ArrayList<ContentProviderOperation> operationList = new ArrayList(10);
            int size = beans.size();
            for (int i = 0; i < size; i++) {
                RecycleUpdateOperation.updateContactSyncTagOperation(operationList, beans.get(i));
                if (operationList.size() > 499) {
                    applyBatch(operationList);
                    operationList.clear();
                }
            }
            if (operationList.size() > 0) {
                // Applied directly, so a failure here is reported as 20071 rather than through
                // applyBatch's 2007.
                this.mResolver.applyBatch("com.android.contacts", operationList);
            }
        } catch (RemoteException e) {
            throw new SyncAplicationException(20071, "updateRecycleRawContactOnlySyncTag update raw contact exception.");
        } catch (OperationApplicationException e) {
            throw new SyncAplicationException(20071, "updateRecycleRawContactOnlySyncTag update raw contact exception.");
        }
    }

    /**
     * Does the same as the recycle variant, for normal raw contacts, with code 20072 for a failure
     * in the final direct batch.
     */
    private void updateNormalRawContactOnlySyncTag(List<RawContactBean> beans) throws SyncAplicationException {
        try {
            ArrayList<ContentProviderOperation> operationList = new ArrayList(10);
            int size = beans.size();
            for (int i = 0; i < size; i++) {
                ContactUpdateOperation.updateContactSyncTagOperation(operationList, beans.get(i));
                if (operationList.size() > 499) {
                    applyBatch(operationList);
                    operationList.clear();
                }
            }
            if (operationList.size() > 0) {
                this.mResolver.applyBatch("com.android.contacts", operationList);
            }
        } catch (RemoteException e) {
            throw new SyncAplicationException(20072, "updateNormalRawContactOnlySyncTag update raw contact exception.");
        } catch (OperationApplicationException e) {
            throw new SyncAplicationException(20072, "updateNormalRawContactOnlySyncTag update raw contact exception.");
        }
    }

    /**
     * Builds one update per bean, a partial one when updateIndexList is non-empty, and flushes at
     * 499 operations, 40 photos or 204800 photo bytes. Flushes go through applyBatch (code 2007).
     * The final remainder is applied directly and fails with 20073.
     */
    private void updateRecycleRawContact(List<RawContactBean> beans, List<Integer> updateIndexList, List<String> results) throws SyncAplicationException {
        ArrayList<ContentProviderOperation> operationList = new ArrayList(10);
        boolean isUpdatePart = updateIndexList != null && updateIndexList.size() != 0;
        try {
            int size = beans.size();
            int i = 0;
            int pictureCount = 0;
            int totalPictureSize = 0;
            while (i < size) {
                boolean isUpdated;
                if (isUpdatePart) {
                    // updateIndexList.get(i) needs updateIndexList to be at least as long as
                    // beans.
                    isUpdated = RecycleUpdateOperation.updateContactPartiallyOperation(operationList, beans.get(i), updateIndexList.get(i).intValue());
                } else {
                    isUpdated = RecycleUpdateOperation.updateContactOperation(operationList, beans.get(i));
                }
                // An id is added only when the builder reported a change, so results can end up
                // shorter than beans.
                if (isUpdated && results != null) {
                    results.add(beans.get(i).getId());
                }
                // Photos count toward the flush thresholds whether or not this bean produced
                // operations.
                if (beans.get(i).getPhoto() != null) {
                    pictureCount++;
                    totalPictureSize += beans.get(i).getPhoto().length;
                }
                if (operationList.size() >= 499 || pictureCount >= 40 || totalPictureSize >= 204800) {
                    applyBatch(operationList);
                    pictureCount = 0;
                    totalPictureSize = 0;
                    operationList.clear();
                }
                i++;
            }
            if (operationList.size() > 0) {
                this.mResolver.applyBatch("com.android.contacts", operationList);
            }
        } catch (RemoteException e) {
            HwLog.e("DataHelper", "updateRecycleRawContact, Remote or OperationApplication error");
            throw new SyncAplicationException(20073, "updateRecycleRawContact update raw contact exception.");
        } catch (OperationApplicationException e) {
            HwLog.e("DataHelper", "updateRecycleRawContact, Remote or OperationApplication error");
            throw new SyncAplicationException(20073, "updateRecycleRawContact update raw contact exception.");
        }
    }

    /**
     * Chooses a builder for each bean. A non-empty updateIndexList gives a partial update.
     * Device-local mode uses the ContactEx builder with a uid-to-local-id map. Otherwise the
     * standard builder is used. Batching matches updateRecycleRawContact, with 20074 for a failure
     * in the final batch.
     */
    private void updateNormalRawContact(List<RawContactBean> beans, List<Integer> updateIndexList, List<String> results) throws SyncAplicationException {
        ArrayList<ContentProviderOperation> operationList = new ArrayList(10);
        boolean isUpdatePart = updateIndexList != null && updateIndexList.size() != 0;
        Map<String, String> rawContactIdMap = new HashMap();
        // The sync1-to-_id map is built once for all beans before any operation. Only the
        // ContactEx builder reads it.
        if (this.mIsDeviceLocalSync) {
            getRawContactIdByUid(this.mContext, beans, rawContactIdMap);
        }
        try {
            int size = beans.size();
            int pictureCount = 0;
            int totalPictureSize = 0;
            for (int i = 0; i < size; i++) {
                boolean isUpdated;
                if (isUpdatePart || this.mIsDeviceLocalSync) {
                    // Inside the outer branch this is the same as testing isUpdatePart, so a
                    // partial update wins over device-local mode.
                    if (isUpdatePart || !this.mIsDeviceLocalSync) {
                        isUpdated = ContactUpdateOperation.isNeedUpdateContactPartiallyOperation(operationList, beans.get(i), updateIndexList.get(i).intValue());
                    } else {
                        isUpdated = ContactExUpdateOperation.isNeedUpdateContactOperation(this.mContext, operationList, beans.get(i), rawContactIdMap);
                    }
                } else {
                    isUpdated = ContactUpdateOperation.isNeedUpdateContactOperation(this.mContext, operationList, beans.get(i));
                }
                if (isUpdated && results != null) {
                    results.add(beans.get(i).getId());
                }
                if (beans.get(i).getPhoto() != null) {
                    pictureCount++;
                    totalPictureSize += beans.get(i).getPhoto().length;
                }
                boolean isPhotoEnough = pictureCount >= 40 || totalPictureSize >= 204800;
                if (operationList.size() >= 499 || isPhotoEnough) {
                    applyBatch(operationList);
                    pictureCount = 0;
                    totalPictureSize = 0;
                    operationList.clear();
                }
            }
            if (operationList.size() > 0) {
                this.mResolver.applyBatch("com.android.contacts", operationList);
            }
        } catch (RemoteException e) {
            throw new SyncAplicationException(20074, "updateNormalRawContact update raw contact exception.");
        } catch (OperationApplicationException e) {
            throw new SyncAplicationException(20074, "updateNormalRawContact update raw contact exception.");
        }
    }

    /**
     * Looks up local raw contact ids for the beans' uids in chunks of 100, filling rawContactIdMap
     * from sync1 to _id. Example: 250 uids query 0..99 and 100..199 in the loop, then 200..249
     * after it. An empty list ends in an empty sublist, which getRawContactId ignores.
     */
    private static void getRawContactIdByUid(Context context, List<RawContactBean> beans, Map<String, String> rawContactIdMap) {
        List<String> uidList = new ArrayList();
        for (RawContactBean bean : beans) {
            uidList.add(bean.getUid());
        }
        int size = uidList.size();
        int countSize = 100;
        int i = 0;
        while (countSize < size) {
            getRawContactId(context, uidList.subList(i, countSize), rawContactIdMap);
            i = countSize;
            countSize += 100;
        }
        getRawContactId(context, uidList.subList(i, size), rawContactIdMap);
    }

    /**
     * If several rows share a sync1, the last cursor row wins. A SQLException is logged, and the
     * entries read before it are kept.
     */
    private static void getRawContactId(Context context, List<String> uidList, Map<String, String> rawContactIdMap) {
        if (uidList != null && !uidList.isEmpty()) {
            // The IN clause is built as SQL text from StringUtil.arrayToStringForId, not from
            // bound arguments.
            String selection = new StringBuffer(1024).append("sync1").append(" IN (").append(StringUtil.arrayToStringForId(uidList, ",")).append(")").toString();
            try (Cursor cursor = context.getContentResolver().query(SqlConstants.CONTACT_RAW_URI, new String[]{"_id", "sync1"}, selection, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Column 0 is _id and column 1 is sync1, matching the projection order.
                        String rawContactId = cursor.getString(0);
                        rawContactIdMap.put(cursor.getString(1), rawContactId);
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                HwLog.e("DataHelper", "getRawContactIdByUid# failed.");
            }
        }
    }

    /**
     * Applies the list in consecutive chunks of at most 499 operations, each as its own provider
     * batch, so a failure leaves earlier chunks committed and throws 2007. Example: 1200
     * operations are sent as 499, 499 and 202.
     */
    private void applyBatch(List<ContentProviderOperation> list) throws SyncAplicationException {
        int size = list.size();
        ArrayList<ContentProviderOperation> chunk = new ArrayList(10);
        int i = 0;
        while (i < size) {
            int j = size - i;
            if (j > 499) {
                j = 499;
            }
            j += i;
            chunk.addAll(list.subList(i, j));
            try {
                this.mResolver.applyBatch("com.android.contacts", chunk);
                // Cleared only after a success, because the chunk list is reused for the next
                // slice.
                chunk.clear();
                i = j;
            } catch (RemoteException e) {
                HwLog.e("DataHelper", "applyBatch. failed in applyPatch.");
                throw new SyncAplicationException(2007, "DataHelper updateSyncResult. failed in applyPatch.");
            } catch (OperationApplicationException e) {
                HwLog.e("DataHelper", "applyBatch. failed in applyPatch.");
                throw new SyncAplicationException(2007, "DataHelper updateSyncResult. failed in applyPatch.");
            }
        }
    }

    /**
     * Collects unstructured-uuid updates from SqlHelper for every bean and applies them in chunks
     * of 499.
     */
    public void updateUnStructUuid(List<RawContactBean> beans) throws SyncAplicationException {
        ArrayList<ContentProviderOperation> operationList = new ArrayList(10);
        for (RawContactBean rawContact : beans) {
            SqlHelper.updateUnStructUuidOperation(operationList, rawContact);
        }
        applyBatch(operationList);
    }

    /**
     * Runs the same id list against both the recycle table (by raw_contact_id) and the raw
     * contacts table (by _id).
     */
    public void deleteRawContacts(List<String> ids) {
        deleteRawContacts(ids, true);
        deleteRawContacts(ids, false);
    }

    /**
     * A null or empty list does nothing. Provider errors are not caught here.
     */
    public void deleteRawContacts(List<String> ids, boolean isRecycle) {
        if (ids != null && ids.size() != 0) {
            String selection = buildSelectionIn(isRecycle ? "raw_contact_id" : "_id", ids);
            if (!TextUtils.isEmpty(selection)) {
                this.mResolver.delete(isRecycle ? RecycleSqlConstants.RecycleUri.RECYCLE_CONTACT_RAW_URI : SqlConstants.CONTACT_RAW_URI, selection, null);
            }
        }
    }

    /**
     * Deletes raw contacts whose sync1 is one of the uids. Provider errors are logged and not
     * rethrown.
     */
    public void deleteRawContactsByUid(List<String> uids) {
        if (uids == null || uids.size() == 0) {
            HwLog.w("DataHelper", "deleteRawContactsByUid invalid parameter");
            return;
        }
        String selection = buildSelectionIn("sync1", uids);
        if (!TextUtils.isEmpty(selection)) {
            Uri uri = SqlConstants.CONTACT_RAW_URI;
            try {
                this.mResolver.delete(uri, selection, null);
            } catch (SQLException e) {
                HwLog.e("DataHelper", "[deleteRawContactsByUid] " + ExceptionParser.getExceptionTag("SQLException"));
            } catch (Exception e) {
                HwLog.e("DataHelper", "deleteRawContactsByUid, exception occurred.");
            }
        }
    }

    /**
     * Maps each bean to the local id of the map entry stored under its guid. A bean with no entry
     * is logged and skipped, so the result can be shorter than list.
     */
    public List<String> getLocalIdFromMap(List<Bean> list, HashMap<String, Bean> map) {
        List<String> result = new ArrayList(10);
        if (list == null || list.size() == 0) {
            return result;
        }
        for (Bean bean : list) {
            if (map.containsKey(bean.getGuid())) {
                result.add(map.get(bean.getGuid()).getId());
            } else {
                HwLog.w("DataHelper", "[getLocalIDFromMap] delete id do not exist");
            }
        }
        return result;
    }

    /**
     * Purges recycle rows that are deleted, dirty and belong to the sync account type. It then
     * only logs the visible counts of both tables and returns nothing.
     */
    void deleteAllDataWithDirtyTag() {
        int deletedCount = this.mResolver.delete(RecycleSqlConstants.RecycleUri.RECYCLE_CONTACT_RAW_URI, SELECTION_DELETED_DIRTY_RAW_CONTACTS, null);
        if (HwLog.IS_HWFLOW) {
            HwLog.i("DataHelper", "[deleteAllDataWithDirtyTag] deleted count = " + deletedCount);
        }
        int rawContactsSize = SqlHelper.getVisibleRawContactsSize(this.mResolver);
        int recycleRawContactsSize = RecycleSqlHelper.getVisibleRawContactsSize(this.mResolver);
        if (HwLog.IS_HWFLOW) {
            HwLog.i("DataHelper", "[deleteAllDataWithDirtyTag] rawContactsSize = " + rawContactsSize + "; recycleRawContactsSize = " + recycleRawContactsSize);
        }
    }

    /**
     * Each id is read as number_time: the text before the first underscore is the number, and the
     * text after it is a call time in milliseconds. Every call with that number within 2000 ms
     * either way is deleted, all in one call_log batch whose errors are only logged. Example:
     * "12345_10000" deletes number 12345 with date between 8000 and 12000.
     */
    public void deleteCallLogs(List<String> callLogIds) {
        HwLog.i("DataHelper", "[deleteCallLogs] begin");
        ArrayList<ContentProviderOperation> operations = new ArrayList();
        for (String callLogID : callLogIds) {
            int index = callLogID.indexOf("_");
            // An id with no underscore is skipped without logging.
            if (index >= 0) {
                long time = ParseHelper.parseLong(callLogID.substring(index + 1), 0L);
                // A time that parses to 0, the default passed to ParseHelper, is logged and
                // skipped.
                if (time == 0) {
                    HwLog.i("DataHelper", "[deleteCallLogs] invalid calllogId " + callLogID);
                } else {
                    // withYieldAllowed lets the provider yield between these deletes during a long
                    // batch.
                    operations.add(ContentProviderOperation.newDelete(CallLog.Calls.CONTENT_URI).withYieldAllowed(true).withSelection("number=? AND (date between ? and ? )", new String[]{callLogID.substring(0, index), String.valueOf(time - 2000), String.valueOf(time + 2000)}).build());
                }
            }
        }
        if (!operations.isEmpty()) {
            try {
                // Logs only how many results the batch returned.
                HwLog.i("DataHelper", String.valueOf(this.mResolver.applyBatch("call_log", operations).length));
            } catch (RemoteException e) {
                HwLog.e("DataHelper", "[batchOperations] applyBatch failed, RemoteException | OperationApplicationException.");
            } catch (OperationApplicationException e) {
                HwLog.e("DataHelper", "[batchOperations] applyBatch failed, RemoteException | OperationApplicationException.");
            } catch (Exception e) {
                HwLog.e("DataHelper", "[batchOperations] applyBatch failed.");
            } finally {
                operations.clear();
            }
        }
    }

    /**
     * Returns the sync account's data rows ordered by raw_contact_id, so rows of one raw contact
     * arrive together. The caller must close the cursor. Null means the query failed or returned
     * nothing.
     */
    Cursor queryNormalDataOrderByRawContactId() {
        try {
            return this.mResolver.query(ContactsContract.Data.CONTENT_URI, LOCAL_ID_NORMAL_PROJECTION, "account_name=? AND account_type=?", new String[]{ContactAccountConfig.getContactAccountName(), ContactAccountConfig.getContactAccountNameType()}, "raw_contact_id");
        } catch (SQLException e) {
            HwLog.e("DataHelper", "[queryNormalDataOrderByRawContactId] " + ExceptionParser.getExceptionTag("SQLException"));
            return null;
        } catch (Exception e) {
            HwLog.e("DataHelper", "queryNormalDataOrderByRawContactId, exception occurred.");
            return null;
        }
    }

    /**
     * Recycle-table counterpart: non-deleted rows whose delete_account is the sync account type,
     * ordered by raw_contact_id. The caller closes the cursor.
     */
    public Cursor queryRecycleDataOrderByRawContactId() {
        StringBuilder selection = new StringBuilder(256);
        selection.append("delete_account").append("=? AND ").append("deleted").append("=0");
        try {
            return this.mResolver.query(RecycleSqlConstants.RecycleUri.CONTENT_URI, LOCAL_ID_RECYCLE_PROJECTION, selection.toString(), new String[]{ContactAccountConfig.getContactAccountNameType()}, "raw_contact_id");
        } catch (SQLException e) {
            HwLog.e("DataHelper", "[queryRecycleDataOrderByRawContactId] " + ExceptionParser.getExceptionTag("SQLException"));
            return null;
        } catch (Exception e) {
            HwLog.e("DataHelper", "queryRecycleDataOrderByRawContactId, exception occurred.");
            return null;
        }
    }

    /**
     * Returns the sync account's groups with _id, dirty and sync3, in no set order, or null on
     * error.
     */
    Cursor queryAllGroups() {
        try {
            return this.mResolver.query(ContactsContract.Groups.CONTENT_URI, GROUP_LOCAL_ID_PROJECTION, "account_name=? AND account_type=?", new String[]{ContactAccountConfig.getContactAccountName(), ContactAccountConfig.getContactAccountNameType()}, null);
        } catch (SQLException e) {
            HwLog.e("DataHelper", "[queryAllGroups] " + ExceptionParser.getExceptionTag("SQLException"));
            return null;
        } catch (Exception e) {
            HwLog.e("DataHelper", "queryAllGroups, exception occurred.");
            return null;
        }
    }

    /**
     * Up to 499 operations are applied as one batch whose errors are only logged. Larger lists go
     * through applyBatch, which throws 2007 on failure.
     */
    void updateSyncResult(ArrayList<ContentProviderOperation> operationList) throws SyncAplicationException {
        if (operationList != null && !operationList.isEmpty()) {
            if (operationList.size() <= 499) {
                try {
                    this.mResolver.applyBatch("com.android.contacts", operationList);
                } catch (RemoteException e) {
                    HwLog.e("DataHelper", "updateSyncResult. failed in applyPatch.");
                } catch (OperationApplicationException e) {
                    HwLog.e("DataHelper", "updateSyncResult. failed in applyPatch.");
                }
            } else {
                applyBatch(operationList);
            }
        }
    }

    /**
     * Deletes groups by local _id. A null or empty list does nothing.
     */
    void deleteGroups(List<String> groupIDs) {
        if (groupIDs != null && groupIDs.size() != 0) {
            String selection = buildSelectionIn("_id", groupIDs);
            if (!TextUtils.isEmpty(selection)) {
                this.mResolver.delete(SqlConstants.CONTACT_GROUP_URI, selection, null);
            }
        }
    }

    /**
     * Builds "column IN (...)" from the list, joined with commas by StringUtil. It returns an
     * empty string for a null column or null or empty data, and the callers then skip the delete.
     */
    private String buildSelectionIn(String columnName, List<String> data) {
        if (columnName == null) {
            return "";
        }
        if (data == null || data.size() == 0) {
            return "";
        }
        return new StringBuffer(1024).append(columnName).append(" IN (").append(StringUtil.arrayToStringForId(data, ",")).append(")").toString();
    }

    /**
     * Finds photo data rows of the sync account under the two photo mimetypes that have data10
     * null and data14 set, ordered by raw_contact_id. Only _id is returned. Returns null on error.
     */
    Cursor queryDisplayPhotoData() {
        try {
            return this.mResolver.query(ContactsContract.Data.CONTENT_URI, DISPLAY_PHOTO_ID_PROJECTION, "(mimetype=? or mimetype =?) AND account_name=? AND account_type=? AND data10 is null and data14 is not null", new String[]{"vnd.android.cursor.item/photo", "vnd.android.cursor.item/vnd.com.huawei.camcard.photo", ContactAccountConfig.getContactAccountName(), ContactAccountConfig.getContactAccountNameType()}, "raw_contact_id");
        } catch (SQLException e) {
            HwLog.e("DataHelper", "[queryDisplayPhotoData] " + ExceptionParser.getExceptionTag("SQLException"));
            return null;
        } catch (Exception e) {
            HwLog.e("DataHelper", "queryDisplayPhotoData, exception occurred.");
            return null;
        }
    }

    /**
     * Gathers sync1 of non-deleted raw contacts with group membership data1 equal to groupId. The
     * TreeMap sorts the keys, so the hash does not depend on cursor order and duplicates count
     * once. For example, rows a, c, a hash as [a, c], with a warning for a (count 2). A query
     * error still returns a hash over whatever rows were read.
     */
    String getRawContactUuidHash(String groupId) {
        // A null group id is returned as is, that is null, without a query.
        if (groupId == null) {
            return groupId;
        }
        Map<String, Integer> map = new TreeMap();
        Cursor cursor = null;
        try {
            // RawContactsEntity joins raw contacts with their data rows, so each membership data
            // row gives one cursor row.
            cursor = this.mResolver.query(ContactsContract.RawContactsEntity.CONTENT_URI, UUID_IN_GROUP_PROJECTION, "mimetype=? AND data1=? AND deleted=0", new String[]{"vnd.android.cursor.item/group_membership", groupId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String sync1 = cursor.getString(0);
                    // Null sync1 values are left out of the hash.
                    if (sync1 != null) {
                        map.put(sync1, map.containsKey(sync1) ? map.get(sync1) + 1 : 1);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            HwLog.e("DataHelper", "[getRawContactUuidHash] " + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            HwLog.e("DataHelper", "getRawContactUuidHash, exception occurred.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (entry.getValue() > 1) {
                HwLog.w("DataHelper", "sync1 = " + entry.getKey() + "; count = " + entry.getValue());
            }
        }
        return IoUtil.getGroupHash(new ArrayList(map.keySet()));
    }

    /**
     * Maps each id to its version string for the given comma-separated ids. Rows are read from the
     * recycle table by raw_contact_id or from raw contacts by _id. ids goes into the SQL text
     * unchanged, so it must already be a valid list. Errors are logged and the entries read so far
     * are returned.
     */
    Map<String, String> queryIdVersionMap(String ids, boolean isRecycle) {
        Map<String, String> idVersionMap = new HashMap(10);
        Cursor cursor = null;
        String[] projections = new String[]{isRecycle ? "raw_contact_id" : "_id", "version"};
        try {
            cursor = this.mResolver.query(isRecycle ? RecycleSqlConstants.RecycleUri.CONTENT_URI : ContactsContract.RawContacts.CONTENT_URI, projections, (isRecycle ? "raw_contact_id" : "_id") + " in (" + ids + ")", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    idVersionMap.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            HwLog.e("DataHelper", "[queryIdVersionMap] " + ExceptionParser.getExceptionTag("SQLException"));
        } catch (Exception e) {
            HwLog.e("DataHelper", "queryIdVersionMap, exception occurred.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return idVersionMap;
    }

    static {
        // These selections take their values from ContactAccountConfig when the class loads, so
        // they do not follow later config changes.
        SELECTION_DELETED_RAW_CONTACTS = new StringBuilder(256).append("deleted").append(" = ").append(1).append(" AND (").append("account_type").append(" = '").append(ContactAccountConfig.getContactAccountNameType()).append("' OR ").append("account_type").append(" IS NULL)").toString();
        SELECTION_DELETED_PROFILE_RAW_CONTACTS = new StringBuilder(256).append("account_type").append(" NOT IN ('").append(ContactAccountConfig.getAccountBlockList()).append("') OR ").append("account_type").append(" IS NULL ").toString();
        SELECTION_DELETED_DIRTY_RAW_CONTACTS = new StringBuilder(256).append("deleted").append(" = ").append(1).append(" AND ").append("dirty").append(" = ").append(1).append(" AND ").append("delete_account").append(" = '").append(ContactAccountConfig.getContactAccountNameType()).append("'").toString();
        UUID_IN_GROUP_PROJECTION = new String[]{"sync1"};
        DISPLAY_PHOTO_ID_PROJECTION = new String[]{"_id"};
        LOCAL_ID_NORMAL_PROJECTION = new String[]{"raw_contact_id", "dirty", "mimetype", "data14"};
        LOCAL_ID_RECYCLE_PROJECTION = new String[]{"raw_contact_id", "dirty", "backup_unstruct"};
        GROUP_LOCAL_ID_PROJECTION = new String[]{"_id", "dirty", "sync3"};
    }
}

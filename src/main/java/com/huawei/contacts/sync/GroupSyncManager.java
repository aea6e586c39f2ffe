/*
 * Keeps the device's contact groups in step with the cloud copy. Local groups are read into beans,
 * cloud vCards are parsed into beans and matched against them, member raw-contact uuids are
 * merged, and the results are inserted or updated through the shared `mDataHelper`.
 * `queryLocalIds` marks a group dirty by comparing the member-uuid hash stored in column `sync3`
 * with a freshly computed one. `updateSyncResult` writes that hash back after a sync, which is
 * what lets the next `queryLocalIds` report the group as clean.
 */
package com.huawei.contacts.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.android.hicloud.sync.service.aidl.LocalId;
import com.huawei.android.hicloud.sync.service.aidl.SyncData;
import com.huawei.android.hicloud.sync.service.aidl.UnstructData;
import com.huawei.contacts.sync.group.GroupBean;
import com.huawei.contacts.sync.group.GroupLocalBuilder;
import com.huawei.contacts.sync.group.GroupUpdateOperation;
import com.huawei.contacts.sync.group.GroupVcardBuilder;
import com.huawei.contacts.sync.group.GroupVcardParser;
import com.huawei.contacts.sync.utils.Bean;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.SqlConstants;
import com.huawei.contacts.sync.utils.SyncHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupSyncManager extends DataSyncManager {

    GroupSyncManager(Context context) {
        super(context);
    }

    @Override
    public void deleteAllDataWithDeletedTag() {
        // The removal of groups that carry the deleted tag is handed entirely to the data helper.
        mDataHelper.deleteAllGroupsWithDeletedTag();
    }

    @Override
    public void deleteAllDataWithDirtyTag() {
    }

    @Override
    List<Bean> queryData(String[] idArr, Map map, SyncHelper.FillStatus fillStatus) throws SyncAplicationException {
        // `buildLocalGroup` fills the passed map in place, and the returned list is a fresh copy
        // of its values in the map's iteration order.
        GroupLocalBuilder.buildLocalGroup(idArr, map, mContext);
        return new ArrayList<>(map.values());
    }

    @Override
    Bean parseData(String guid, String vCard) {
        // The parser can return null for a vCard it cannot use; the guid is set only on a real
        // bean, and null goes back to the caller unchanged.
        Bean bean = GroupVcardParser.parseVcard(vCard);
        if (bean != null) {
            bean.setGuid(guid);
        }

        return bean;
    }

    @Override
    void operateUnStructUuid(List<Bean> beanList) throws SyncAplicationException {
    }

    @Override
    String buildVcard(Bean bean) {
        // Only group beans are turned into a vCard; any other bean gives null.
        if (bean instanceof GroupBean) {
            return GroupVcardBuilder.buildVcard((GroupBean)bean, true);
        }

        return null;
    }

    private List<GroupBean> convertList(List<Bean> beanList) {
        List<GroupBean> dstList = new ArrayList<>();
        // Each element is cast, so a non-group bean in the list throws `ClassCastException`.
        beanList.forEach(bean -> dstList.add((GroupBean) bean));
        return dstList;
    }

    @Override
    Bean findIdenticalBean(List<Bean> beanList, Bean cloudData) {
        GroupBean cloudGroup = (GroupBean)cloudData;

        int listSize = beanList.size();
        for (int pos = 0; pos < listSize; ++pos) {
            if (!(beanList.get(pos) instanceof GroupBean)) {
                continue;
            }

            GroupBean localGroup = (GroupBean)beanList.get(pos);
            // A match is any group whose `compareTo` gives 0, and the flag on it tells later steps
            // that an equal local copy was found.
            if (cloudGroup.compareTo(localGroup) == 0) {
                localGroup.setEqualCompareBeanExist(true);
                return localGroup;
            }
        }

        // When nothing compares equal, the first list entry is returned without the flag; an empty
        // list makes `get(0)` throw `IndexOutOfBoundsException`.
        return beanList.get(0);
    }

    @Override
    List<String> operateData(List<Bean> newList, List<Bean> updateList, boolean isCanSync) throws SyncAplicationException {
        // New groups are always inserted first, and the ids returned for them are this method's
        // result.
        List<String> idList = mDataHelper.insertGroups(convertList(newList));

        // With `isCanSync` each group is updated on its own through `GroupUpdateOperation`;
        // otherwise the whole list goes to `updateData` as type "group".
        if (isCanSync) {
            int updateListSize = updateList.size();
            for (int pos = 0; pos < updateListSize; ++pos) {
                Bean bean = updateList.get(pos);
                if (bean == null || (bean instanceof GroupBean)) {
                    GroupUpdateOperation.updateGroupsOperation(mContext, (GroupBean) bean);
                }
            }
        } else {
            mDataHelper.updateData("group", updateList, false);
        }
        return idList;
    }

    @Override
    void updateDataPartially(List<Bean> updateWholeList, List<Integer> partialFlag, List<Bean> updatePartialList) throws SyncAplicationException {
        HwLog.i("GroupSyncManager", "[updateDataPartially]");
        // Only `updatePartialList` is acted on, and for its groups only the sync tag is rewritten;
        // a null or empty list does nothing.
        if (updatePartialList != null && updatePartialList.size() > 0) {
            mDataHelper.updateGroupOnlySyncTag(updatePartialList);
        }
    }

    @Override
    Bean merge(Bean local, Bean cloudData) {
        GroupBean localGroup = null;
        ArrayList<String> localUuids = null;
        ArrayList<String> cloudUuids = null;
        if (local instanceof GroupBean) {
            localGroup = (GroupBean)local;
            localUuids = localGroup.getRelateRawContactsUuids();
        }

        if (cloudData instanceof GroupBean) {
            cloudUuids = ((GroupBean)cloudData).getRelateRawContactsUuids();
        }

        // With no cloud member list there is nothing to merge, so `local` is returned as is.
        if (cloudUuids == null) {
            return local;
        }

        if (localUuids == null) {
            // local has no list yet, so each uuid from cloudData is added through the setter.
            if (localGroup != null) {
                int cloudUuidsSize = cloudUuids.size();
                for (int pos = 0; pos < cloudUuidsSize; ++pos) {
                    localGroup.setRelateRawContactsUuid(cloudUuids.get(pos));
                }
            }
        } else {
            // The union goes through a `HashSet` to drop duplicates, then refills the local list
            // in place and sorts it. For example, local [b, a] with cloud [a, c] becomes [a, b,
            // c], so the order does not depend on the set.
            HashSet<String> uuidSet = new HashSet(localUuids);
            uuidSet.addAll(cloudUuids);
            localUuids.clear();
            localUuids.addAll(uuidSet);
            Collections.sort(localUuids);
        }
        return local;
    }

    @Override
    protected boolean isOnlySyncTag(Bean localBean, Bean cloudData) {
        GroupBean localGroup = (GroupBean)localBean;
        GroupBean cloudGroup = (GroupBean)cloudData;
        // Two groups that compare equal differ at most in sync bookkeeping, so only the sync tag
        // needs updating.
        return (localBean instanceof GroupBean) && (cloudData instanceof GroupBean) && localGroup.compareTo(cloudGroup) == 0;
    }

    @Override
    public void setPhotoFileNameIfNull() {
    }

    @Override
    ArrayList<UnstructData> buildUnStructDataList(Bean bean) {
        // Groups carry no unstructured data, so the list is always empty.
        return new ArrayList<>();
    }

    @Override
    void deleteDatas(List<String> deleteIdList) {
        mDataHelper.deleteGroups(deleteIdList);
    }

    @Override
    public List<LocalId> queryLocalIds(int queryType) throws SyncAplicationException {
        Cursor cursor = mDataHelper.queryAllGroups();
        List<LocalId> idList = new ArrayList<>();
        // A null cursor ends in `SyncAplicationException` 2006 rather than an empty list.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        LocalId localId = new LocalId();
                        idList.add(localId);
                        // columns: 0 = group id, 1 = dirty flag, 2 = stored member uuid hash
                        localId.setId(cursor.getString(0));
                        String dirty = cursor.getString(1);
                        HwLog.i("GroupSyncManager", "localId = " + localId + "; dirty = " + dirty);
                        // The dirty flag "1" or an id in `mDirtyLocalIdList` marks the group dirty
                        // at once, and the hash check is skipped.
                        if ("1".equals(dirty) || mDirtyLocalIdList.contains(localId.getId())) {
                            localId.setDirty(1);
                            continue;
                        }

                        // `sync3` holds the hash saved at the last sync result, and `newHash`
                        // reflects the current members; when they are equal, the membership has
                        // not changed.
                        String groupHash = cursor.getString(2);
                        String newHash = mDataHelper.getRawContactUuidHash(localId.getId());
                        HwLog.i("GroupSyncManager", "hash = " + groupHash + "; newHash = " + newHash);
                        if (groupHash != null && groupHash.equals(newHash)) {
                            localId.setDirty(0);
                            continue;
                        }

                        // Both hashes null also counts as clean. If only one is null or they
                        // differ (stored "x", now "y"), control falls through to dirty.
                        if (groupHash == null && newHash == null) {
                            localId.setDirty(0);
                            continue;
                        }

                        localId.setDirty(1);
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closing in `finally` releases the cursor even when a getter throws.
                cursor.close();
            }

            if (HwLog.IS_HWFLOW) {
                HwLog.i("GroupSyncManager", "[queryLocalIds] size = " + idList.size());
            }
            return idList;
        }
        HwLog.w("GroupSyncManager", "[queryLocalIds] group queryLocalIds, cursor return null");
        throw new SyncAplicationException(2006, "GroupSyncManager group queryLocalIds, cursor return null");
    }

    @Override
    public void updateSyncResult(List<SyncData> addList, List<SyncData> updateList, List<String> deleteList,
    Map<String,DataSyncManager.SimpleData> simpleDatas) throws SyncAplicationException {
        // Adds, updates and deletes are collected into one batch in that order and applied in a
        // single call, which is skipped when nothing was queued.
        ArrayList<ContentProviderOperation> operations = new ArrayList(10);
        operateAddSyncResult(operations, addList, simpleDatas);
        operateUpdateSyncResult(operations, updateList, simpleDatas);
        operateDeleteSyncResult(operations, deleteList);
        if (operations.size() > 0) {
            mDataHelper.updateSyncResult(operations);
        }
    }

    private void operateAddSyncResult(ArrayList<ContentProviderOperation> operations, List<SyncData> addList,
    Map<String,DataSyncManager.SimpleData> simpleDatas) {
        if (addList == null) {
            return;
        }

        Iterator<SyncData> iterator = addList.iterator();
        while (iterator.hasNext()) {
            modifyOrAddSyncResult(operations, iterator.next(), simpleDatas);
        }
    }

    private void modifyOrAddSyncResult(ArrayList<ContentProviderOperation> operations, SyncData data,
    Map<String,DataSyncManager.SimpleData> simpleDatas) {
        // Entries missing either the local or the cloud id are skipped.
        if (data.getLuid() == null || data.getGuid() == null) {
            return;

        }

        DataSyncManager.SimpleData simpleData =  simpleDatas.get(data.getLuid());
        // The dirty flag is cleared only where the version still equals the one recorded before
        // the upload. If the group was edited meanwhile, the version differs, no row matches and
        // it stays dirty.
        operations
                .add(ContentProviderOperation.newUpdate(SqlConstants.CONTACT_GROUP_URI).withValue("dirty",
                        "0")
                        .withSelection("_id=? and version=?", new String[]{data.getLuid(),simpleData.getVersion()}).build());
        // The uuid, cloud guid and current member hash are stored by row id alone, so they are
        // written even when the version check above matched nothing.
        operations.add(ContentProviderOperation.newUpdate(SqlConstants.CONTACT_GROUP_URI)
                .withValue("sync1", simpleData.getUuid())
                .withValue("sync2", data.getGuid())
                .withValue("sync3", mDataHelper.getRawContactUuidHash(data.getLuid()))
                .withSelection("_id=?", new String[]{data.getLuid()}).build());
    }

    private void operateUpdateSyncResult(ArrayList<ContentProviderOperation> operations, List<SyncData> updateList,
    Map<String,DataSyncManager.SimpleData> simpleDatas) {
        if (updateList == null) {
            return;
        }

        Iterator<SyncData> iterator = updateList.iterator();
        while (iterator.hasNext()) {
            // Updated entries are recorded exactly like added ones.
            modifyOrAddSyncResult(operations, iterator.next(), simpleDatas);
        }
    }

    private void operateDeleteSyncResult(ArrayList<ContentProviderOperation> operations, List<String> deleteList) {
        if (deleteList == null) {
            return;
        }

        Iterator<String> iterator = deleteList.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            // Each deleted id becomes one delete operation on the group URI by row id.
            operations.add(ContentProviderOperation.newDelete(SqlConstants.CONTACT_GROUP_URI)
                    .withSelection("_id=?", new String[]{id}).build());
        }
    }
}

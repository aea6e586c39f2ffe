/*
 * Applies cloud contact sync data to local raw contacts, which live in two stores: the normal
 * contacts table and a recycle table. Server adds and updates are sorted into six lists, one for
 * each pairing of normal or recycle with add, modify or delete. They are then applied in two
 * passes, normal first and recycle second. A contact whose recycle state differs between cloud and
 * local is deleted from one store and inserted into the other. mRecycledMap and mRestoredMap carry
 * those moves from splitting to the pass that resolves their new local ids, which are then
 * reported through the callback. The class also lists local ids with dirty and file flags, picks
 * the best local match for a remote bean, describes photo and card attachments, and writes upload
 * results back as one batch of provider operations.
 */
package com.huawei.contacts.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.android.hicloud.sync.service.aidl.LocalId;
import com.huawei.android.hicloud.sync.service.aidl.SyncData;
import com.huawei.android.hicloud.sync.service.aidl.UnstructData;
import com.huawei.contacts.sync.rawcontact.ContactLocalBuilder;
import com.huawei.contacts.sync.rawcontact.ContactVcardBuilder;
import com.huawei.contacts.sync.rawcontact.ContactVcardParser;
import com.huawei.contacts.sync.rawcontact.RawContactBean;
import com.huawei.contacts.sync.rawcontact.RecycleLocalBuilder;
import com.huawei.contacts.sync.rawcontact.RecycleSqlConstants;
import com.huawei.contacts.sync.utils.Bean;
import com.huawei.contacts.sync.utils.ContactUnStructData;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.JsonHelper;
import com.huawei.contacts.sync.utils.SqlConstants;
import com.huawei.contacts.sync.utils.SqlHelper;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact-specific DataSyncManager. Most methods cast Bean to RawContactBean, so the beans passed
 * in are expected to be RawContactBean instances unless a method checks with instanceof first.
 */
public class ContactSyncManager extends DataSyncManager {
    private static final String LOG_TAG = "ContactSyncManager";

    /**
     * Keys of the map that splitBeanList builds, one for each of the six lists. operateDataProcess
     * reads the three NORMAL keys on its normal pass and the three RECYCLE keys on its recycle
     * pass.
     */
    private static final String KEY_NORMAL_ADD = "NORMAL_ADD";

    private static final String KEY_NORMAL_MODIFY = "NORMAL_MODIFY";

    private static final String KEY_NORMAL_DELETE = "NORMAL_DELETE";

    private static final String KEY_RECYCLE_ADD = "RECYCLE_ADD";

    private static final String KEY_RECYCLE_MODIFY = "RECYCLE_MODIFY";

    private static final String KEY_RECYCLE_DELETE = "RECYCLE_DELETE";

    /**
     * Columns for changeLocalIds, read by index. Index 0 is the current raw contact id and index 1
     * is the stored old_local_id, so the order must stay as it is.
     */
    private static final String[] PROJECTION_OLD_LOCAL_ID = {
            ContactsContract.RawContacts._ID,
            "old_local_id"
    };

    /**
     * Receives local id remappings. operateDataProcess notifies it only when it is non-null.
     */
    private SyncJobCallback mSyncJobCallback = null;

    /**
     * Maps guid to the pre-move local id for contacts that move from normal to recycle during one
     * operateData call. splitUpdateBeanList fills it, and the recycle pass resolves and clears it
     * after its inserts.
     */
    private Map<String, String> mRecycledMap = new HashMap<>(16);

    /**
     * Maps guid to the pre-move local id for contacts that move from recycle back to normal. It is
     * resolved and cleared on the normal pass, after the new normal rows are inserted.
     */
    private Map<String, String> mRestoredMap = new HashMap<>(16);

    ContactSyncManager(Context context, SyncJobCallback callback) {
        super(context);
        mSyncJobCallback = callback;
    }

    @Override
    public void deleteAllDataWithDeletedTag() {
        // Delegates the whole purge of deleted-tagged raw contacts to the data helper.
        mDataHelper.deleteAllRawContactsWithDeletedTag();
    }

    @Override
    List<Bean> queryData(String[] syncIdArr, Map sourceMap,
            SyncHelper.FillStatus status) throws SyncAplicationException {
        // Both builders write into the same sourceMap. Normal contacts are filled at the caller's
        // fill status, while recycled contacts are always filled WHOLE.
        ContactLocalBuilder.buildLocalContact(mContext, syncIdArr, sourceMap, status);
        RecycleLocalBuilder.buildLocalContact(
                mContext, syncIdArr, sourceMap, SyncHelper.FillStatus.WHOLE);
        // The map is unordered, so the result order comes from syncIdArr when one is given.
        return sortBeanListById(sourceMap, syncIdArr);
    }

    /**
     * Returns an empty list for a null or empty map. When syncIdArr has ids, beans follow that
     * order and ids without a bean are skipped. For example, ids ["3","7"] with only "7" in the
     * map give [bean7]. With a null or empty array, every map value is returned in the map's
     * iteration order.
     */
    private List<Bean> sortBeanListById(Map<String, Bean> sourceBeanMap, String[] syncIdArr) {
        if (sourceBeanMap == null || sourceBeanMap.size() == 0) {
            return new ArrayList<>(0);
        }
        boolean syncAllFlag = syncIdArr == null || syncIdArr.length == 0;
        List<Bean> beanList = new ArrayList<>(10);
        if (syncAllFlag) {
            for (Map.Entry<String, Bean> entry : sourceBeanMap.entrySet()) {
                beanList.add(entry.getValue());
            }
        } else {
            for (String syncId : syncIdArr) {
                Bean bean = sourceBeanMap.get(syncId);
                if (bean == null) {
                    continue;
                }
                beanList.add(bean);
            }
        }
        return beanList;
    }

    /**
     * Routes each added bean into NORMAL_ADD or RECYCLE_ADD by its recycle state. Both keys must
     * already be present in splitBeanMap, which splitBeanList guarantees.
     */
    private void splitAddBeanList(List<Bean> srcBeanList, Map<String, List<Bean>> splitBeanMap) {
        List<Bean> addNormalList = splitBeanMap.get(KEY_NORMAL_ADD);
        List<Bean> addRecycleList = splitBeanMap.get(KEY_RECYCLE_ADD);

        for (Bean bean : srcBeanList) {
            if (bean.isRecycleState()) {
                addRecycleList.add(bean);
            } else {
                addNormalList.add(bean);
            }
        }

        // Rewrites the caller's list in place, so after this call the add list holds all normal
        // beans followed by all recycle beans.
        srcBeanList.clear();
        srcBeanList.addAll(addNormalList);
        srcBeanList.addAll(addRecycleList);
    }

    /**
     * Classifies each server update by comparing its recycle state with that of the local bean
     * under the same guid in mLocalContactMap. If the states match, the bean becomes a modify in
     * that store. Cloud recycled while local is normal becomes a delete-normal plus an
     * add-recycle. The reverse becomes an add-normal plus a delete-recycle.
     */
    private void splitUpdateBeanList(List<Bean> srcBeanList, Map<String, List<Bean>> splitBeanMap) {
        List<Bean> addNormalList = splitBeanMap.get(KEY_NORMAL_ADD);
        List<Bean> addRecycleList = splitBeanMap.get(KEY_RECYCLE_ADD);
        List<Bean> modifyNormalList = splitBeanMap.get(KEY_NORMAL_MODIFY);
        List<Bean> modifyRecycleList = splitBeanMap.get(KEY_RECYCLE_MODIFY);
        List<Bean> deleteNormalList = splitBeanMap.get(KEY_NORMAL_DELETE);
        List<Bean> deleteRecycleList = splitBeanMap.get(KEY_RECYCLE_DELETE);

        for (Bean bean : srcBeanList) {
            // Null entries are logged and skipped, so one bad element does not abort the split.
            if (bean == null) {
                HwLog.e(LOG_TAG, "[splitUpdateBeanList] src bean is null");
                continue;
            }
            Bean localBean = mLocalContactMap.get(bean.getGuid());
            if (localBean == null) {
                HwLog.w(LOG_TAG, "[splitUpdateBeanList] local bean is null");
                // With no local bean for the guid, the update is kept as a modify only when its id
                // is in the dirty local id list. Otherwise it is dropped.
                if (!mDirtyLocalIdList.contains(bean.getId())) {
                    continue;
                }
                if (bean.isRecycleState()) {
                    modifyRecycleList.add(bean);
                } else {
                    modifyNormalList.add(bean);
                }
            } else if (bean.isRecycleState()) {
                if (localBean.isRecycleState()) {
                    modifyRecycleList.add(bean);
                } else {
                    // Moving into recycle places the bean in two lists, which run in different
                    // passes. The guid and old id are saved so the new recycle row's id can be
                    // found by its sync2 guid after insertion.
                    deleteNormalList.add(bean);
                    addRecycleList.add(bean);
                    mRecycledMap.put(bean.getGuid(), bean.getId());
                }
            } else {
                if (localBean.isRecycleState()) {
                    // Restoring works the same way in reverse: insert into normal, delete from
                    // recycle, and remember the old id for remapping.
                    addNormalList.add(bean);
                    deleteRecycleList.add(bean);
                    mRestoredMap.put(bean.getGuid(), bean.getId());
                } else {
                    modifyNormalList.add(bean);
                }
            }
        }
    }

    @Override
    Bean parseData(String guid, String vCard) {
        // A null parse result is returned unchanged and gets no guid.
        Bean bean = ContactVcardParser.parseVcard(vCard);
        if (bean != null) {
            bean.setGuid(guid);
        }
        return bean;
    }

    @Override
    List<String> operateData(List<Bean> serverAddList, List<Bean> serverUpdateList, boolean needUploadUnStruct)
            throws SyncAplicationException {
        // Splitting reorders serverAddList in place and fills mRecycledMap and mRestoredMap, which
        // the two passes below consume.
        Map<String, List<Bean>> splitBeanListMap = splitBeanList(serverAddList, serverUpdateList);
        // The normal pass runs before the recycle pass, and each pass gets its own throwaway list
        // for updated beans. The result is normal inserted ids followed by recycle inserted ids.
        List<String> syncIdList = operateDataProcess(new ArrayList<>(10), splitBeanListMap,
                needUploadUnStruct, false);
        syncIdList.addAll(operateDataProcess(new ArrayList<>(10), splitBeanListMap,
                needUploadUnStruct, true));
        return syncIdList;
    }

    /**
     * Builds the six empty lists and registers them under their keys before splitting, because the
     * split helpers fetch lists from the map and add to them.
     */
    private Map<String, List<Bean>> splitBeanList(List<Bean> addList, List<Bean> updateList) {
        List<Bean> addNormalList = new ArrayList<>(10);
        List<Bean> addRecycleList = new ArrayList<>(10);
        List<Bean> modifyNormalList = new ArrayList<>(10);
        List<Bean> modifyRecycleList = new ArrayList<>(10);
        List<Bean> deleteNormalList = new ArrayList<>(10);
        List<Bean> deleteRecycleList = new ArrayList<>(10);
        Map<String, List<Bean>> splitBeanListMap = new HashMap<>(16);
        splitBeanListMap.put(KEY_NORMAL_ADD, addNormalList);
        splitBeanListMap.put(KEY_NORMAL_MODIFY, modifyNormalList);
        splitBeanListMap.put(KEY_NORMAL_DELETE, deleteNormalList);
        splitBeanListMap.put(KEY_RECYCLE_ADD, addRecycleList);
        splitBeanListMap.put(KEY_RECYCLE_MODIFY, modifyRecycleList);
        splitBeanListMap.put(KEY_RECYCLE_DELETE, deleteRecycleList);
        splitAddBeanList(addList, splitBeanListMap);
        splitUpdateBeanList(updateList, splitBeanListMap);
        // The full list contents are logged only when debug logging is on.
        if (HwLog.IS_HWDBG) {
            HwLog.d(LOG_TAG, "[operateData] normal add :" + StringUtil.beanToStringForLog(addNormalList));
            HwLog.d(LOG_TAG, "[operateData] normal modify :" + StringUtil.beanToStringForLog(modifyNormalList));
            HwLog.d(LOG_TAG, "[operateData] normal delete :" + StringUtil.beanToStringForLog(deleteNormalList));
            HwLog.d(LOG_TAG, "[operateData] recycle add :" + StringUtil.beanToStringForLog(addRecycleList));
            HwLog.d(LOG_TAG, "[operateData] recycle modify :" + StringUtil.beanToStringForLog(modifyRecycleList));
            HwLog.d(LOG_TAG, "[operateData] recycle delete :" + StringUtil.beanToStringForLog(deleteRecycleList));
        }

        return splitBeanListMap;
    }

    /**
     * Runs one pass over either the normal or the recycle store. Any key missing from the map
     * falls back to an empty list. Steps run in this order: insert, delete, update, resolve local
     * ids of moved contacts, then notify the callback.
     */
    private List<String> operateDataProcess(List<Bean> updatedList, Map<String, List<Bean>> splitBeanListMap,
            boolean needUploadUnStruct, boolean isRecycle) throws SyncAplicationException {
        List<Bean> addList;
        List<Bean> updateList;
        List<Bean> deleteList;

        if (isRecycle) {
            if (splitBeanListMap.containsKey(KEY_RECYCLE_ADD)) {
                addList = splitBeanListMap.get(KEY_RECYCLE_ADD);
            } else {
                addList = new ArrayList<>(10);
            }
            if (splitBeanListMap.containsKey(KEY_RECYCLE_MODIFY)) {
                updateList = splitBeanListMap.get(KEY_RECYCLE_MODIFY);
            } else {
                updateList = new ArrayList<>(10);
            }
            if (splitBeanListMap.containsKey(KEY_RECYCLE_DELETE)) {
                deleteList = splitBeanListMap.get(KEY_RECYCLE_DELETE);
            } else {
                deleteList = new ArrayList<>(10);
            }
        } else {
            if (splitBeanListMap.containsKey(KEY_NORMAL_ADD)) {
                addList = splitBeanListMap.get(KEY_NORMAL_ADD);
            } else {
                addList = new ArrayList<>(10);
            }
            if (splitBeanListMap.containsKey(KEY_NORMAL_MODIFY)) {
                updateList = splitBeanListMap.get(KEY_NORMAL_MODIFY);
            } else {
                updateList = new ArrayList<>(10);
            }
            if (splitBeanListMap.containsKey(KEY_NORMAL_DELETE)) {
                deleteList = splitBeanListMap.get(KEY_NORMAL_DELETE);
            } else {
                deleteList = new ArrayList<>(10);
            }
        }

        // Every add bean is cast to RawContactBean. The returned ids of the inserted rows become
        // this pass's result.
        List<String> insertedIdList = mDataHelper.insertRawContacts(convertList(addList), isRecycle);

        // Delete beans carry server data, so their local ids are looked up in mLocalContactMap
        // before deletion.
        List<String> deleteLocalIds = mDataHelper.getLocalIdFromMap(deleteList, mLocalContactMap);
        mDataHelper.deleteRawContacts(deleteLocalIds, isRecycle);

        // Only updates whose version still equals the locally stored version survive this filter.
        // A contact edited locally since it was read is left alone.
        List<RawContactBean> updateRawContactList = filterRawContact(updateList, isRecycle);
        // With unstructured upload, the version-filtered beans are written with the dirty id list
        // and copied into updatedList. Otherwise updateData gets the unfiltered update list.
        if (needUploadUnStruct) {
            List<Bean> uploadBeanList = new ArrayList<>(10);
            for (RawContactBean rawContactBean : updateRawContactList) {
                uploadBeanList.add(rawContactBean);
            }
            if (HwLog.IS_HWDBG) {
                HwLog.d(LOG_TAG, "[operateDataProcess] log :" + StringUtil.beanToStringForLog(uploadBeanList));
            }
            mDataHelper.updateRawContact(updateRawContactList, mDirtyLocalIdList, isRecycle);
            HwLog.d(LOG_TAG, "[operateDataProcess] mDirtyLocalIdList before = "
                    + StringUtil.arrayToString(mDirtyLocalIdList, ","));
            updatedList.clear();
            updatedList.addAll(updateRawContactList);
        } else {
            mDataHelper.updateData("contact", updateList, isRecycle);
        }
        // Each map is resolved and cleared on the pass that inserts its new rows: the recycled map
        // on the recycle pass, the restored map on the normal pass. The callback gets the
        // accumulated mLocalIdChangedMap after every pass.
        if (isRecycle) {
            updateLocalId(true, mRecycledMap, mLocalIdChangedMap);
            mRecycledMap.clear();
        } else {
            updateLocalId(false, mRestoredMap, mLocalIdChangedMap);
            mRestoredMap.clear();
        }
        if (mSyncJobCallback != null) {
            mSyncJobCallback.onLocalIdChanged(mLocalIdChangedMap, false);
        }

        return insertedIdList;
    }

    /**
     * Finds the new local ids of moved contacts by querying the target store for rows whose sync2
     * equals one of the map's guids. Each match records old id to new id in mapLocalId. For
     * example, {"g1":"12"} plus a recycle row with raw_contact_id 40 and sync2 "g1" yields "12" →
     * "40".
     */
    private void updateLocalId(boolean isRecycle, Map<String, String> syncIdMap, Map<String, String> mapLocalId) {
        // Returning early avoids building an invalid "sync2 IN )" clause when there are no guids.
        if (syncIdMap.isEmpty()) {
            return;
        }
        // The recycle table keys contacts by raw_contact_id, while normal raw contacts use _id.
        // The first projection column is chosen to match.
        Uri uri = isRecycle ? RecycleSqlConstants.RecycleUri.CONTENT_URI : ContactsContract.RawContacts.CONTENT_URI;
        String[] projection = new String[] {
                isRecycle ? "raw_contact_id" : "_id",
                "sync2"
        };
        String[] selectionArgs = syncIdMap.keySet().toArray(new String[0]);
        StringBuilder selectionUid = new StringBuilder(1024);
        selectionUid.append("sync2");
        selectionUid.append(" IN (");
        // Adds one placeholder per guid, then trims the trailing comma. Two guids give "sync2 IN
        // (?,?)", with the guids bound as arguments.
        for (int i = 0; i < selectionArgs.length; i++) {
            selectionUid.append("?,");
        }
        selectionUid.setLength(selectionUid.length() - 1);
        selectionUid.append(')');
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, projection, selectionUid.toString(), selectionArgs,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Index 0 is the new local id and index 1 is the guid, following the
                    // projection order.
                    String id = cursor.getString(0);
                    String guid = cursor.getString(1);
                    String oldId = syncIdMap.get(guid);
                    mapLocalId.put(oldId, id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    void operateUnStructUuid(List<Bean> beanList) throws SyncAplicationException {
        // Every bean is cast before the helper stores its unstructured uuid.
        List<RawContactBean> rawContactList = convertList(beanList);
        mDataHelper.updateUnStructUuid(rawContactList);
    }

    @Override
    void updateDataPartially(List<Bean> updateWholeList, List<Integer> partialFlag, List<Bean> updatePartialList)
            throws SyncAplicationException {
        // Whole and partial lists are each skipped when null or empty. Whole updates carry
        // partialFlag, while partial ones only touch sync tags.
        if (updateWholeList != null && updateWholeList.size() > 0) {
            updateContactWholeList(updateWholeList, partialFlag);
        }
        if (updatePartialList != null && updatePartialList.size() > 0) {
            updateContactPartialList(updatePartialList);
        }
    }

    /**
     * Non-RawContactBean entries are ignored. The recycle store is tagged first, then the normal
     * store.
     */
    private void updateContactPartialList(List<Bean> updatePartialList) throws SyncAplicationException {
        List<RawContactBean> updateNormalList = new ArrayList<>(10);
        List<RawContactBean> updateRecycleList = new ArrayList<>(10);
        for (Bean bean : updatePartialList) {
            if (!(bean instanceof RawContactBean)) {
                continue;
            }
            if (bean.isRecycleState()) {
                updateRecycleList.add((RawContactBean) bean);
            } else {
                updateNormalList.add((RawContactBean) bean);
            }
        }
        mDataHelper.updateRawContactOnlySyncTag(updateRecycleList, true);
        mDataHelper.updateRawContactOnlySyncTag(updateNormalList, false);
    }

    /**
     * Splits by recycle state and updates the recycle store first, then the normal store. Each
     * call receives a fresh empty list as its third argument, unlike operateDataProcess, which
     * passes mDirtyLocalIdList.
     */
    private void updateContactWholeList(List<Bean> updateWholeList, List<Integer> partialFlag)
            throws SyncAplicationException {
        List<RawContactBean> updateNormalList = new ArrayList<>(10);
        List<RawContactBean> updateRecycleList = new ArrayList<>(10);
        for (Bean bean : updateWholeList) {
            if (bean.isRecycleState()) {
                updateRecycleList.add((RawContactBean) bean);
            } else {
                updateNormalList.add((RawContactBean) bean);
            }
        }
        mDataHelper.updateRawContact(updateRecycleList, partialFlag, new ArrayList<>(10), true);
        mDataHelper.updateRawContact(updateNormalList, partialFlag, new ArrayList<>(10), false);
    }

    /**
     * Keeps only beans whose version equals the version currently stored locally for the same id.
     * Beans with a null version, or with no local row, are dropped. An empty or null input returns
     * an empty list without querying.
     */
    private List<RawContactBean> filterRawContact(List<Bean> beanList, boolean isRecycle) {
        List<RawContactBean> rawContactList = new ArrayList<>(10);
        if (beanList == null || beanList.size() == 0) {
            return rawContactList;
        }
        StringBuilder selectionId = new StringBuilder(1024);
        int len = beanList.size();
        // Builds a quoted, comma-separated id list for the helper. For example, ids 5 and 9 give
        // "'5','9'".
        for (int i = 0; i < len; i++) {
            if (i != 0) {
                selectionId.append(",");
            }
            selectionId.append("'").append(beanList.get(i).getId()).append("'");
        }
        Map<String, String> versionMap = mDataHelper.queryIdVersionMap(selectionId.toString(), isRecycle);
        for (Bean bean : beanList) {
            if (bean.getVersion() != null && bean.getVersion().equals(versionMap.get(bean.getId()))) {
                rawContactList.add((RawContactBean) bean);
            }
        }
        return rawContactList;
    }

    private List<RawContactBean> convertList(List<Bean> beanList) {
        List<RawContactBean> rawContactList = new ArrayList<>(10);
        // A bean of any other type makes the cast throw ClassCastException.
        beanList.forEach((bean) -> rawContactList.add((RawContactBean) bean));
        return rawContactList;
    }

    /**
     * Bit flags that are OR-combined. 0 means a full update with no attachment changes, 1 marks
     * the photo, 2 marks the card, and 3 marks both.
     */
    private static final int DO_ALL_UPDATE = 0;

    private static final int UPDATE_PHOTO = 1;

    private static final int UPDATE_CARD = 2;

    @Override
    int getUpdatePartialFlag(Bean local, Bean cloudData) throws SyncAplicationException {
        int flag = DO_ALL_UPDATE;
        if (local instanceof RawContactBean && cloudData instanceof RawContactBean) {
            RawContactBean remote = (RawContactBean) cloudData;
            RawContactBean localContact = (RawContactBean) local;
            // A partially filled local bean is refilled WHOLE from the store that matches its
            // recycle state. The map is keyed by its id so the builder can fill that same bean.
            if (!localContact.isFillFullData()) {
                Map<String, RawContactBean> updateMap = new HashMap<>(16);
                updateMap.put(localContact.getId(), localContact);
                if (localContact.isRecycleState()) {
                    RecycleLocalBuilder.buildLocalContact(mContext, new String[] {local.getId()},
                            updateMap,
                            SyncHelper.FillStatus.WHOLE);
                } else {
                    ContactLocalBuilder.buildLocalContact(mContext, new String[] {local.getId()},
                            updateMap,
                            SyncHelper.FillStatus.WHOLE);
                }
            }
            if (!StringUtil.isNullOrEmpty(remote.getPhotoFileName())) {
                int photoResult = SqlHelper.compareDownloadPhotoAndLocalPhoto(
                        localContact.getPhoto(), remote.getPhoto(), localContact.getLocalPhotoFileName());
                HwLog.i(LOG_TAG, "[getUpdatePartialFlag] photo result = " + DO_ALL_UPDATE);
                if (photoResult == 2 || photoResult == 3) {
                    flag |= UPDATE_PHOTO;
                }
            } else if (!StringUtil.isNullOrEmpty(localContact.getLocalPhotoFileName())) {
                flag |= UPDATE_PHOTO;
            }

            if (!StringUtil.isNullOrEmpty(remote.getCardFileName())) {
                int cardResult = SqlHelper.compareDownloadPhotoAndLocalPhotoByHash(
                        localContact.getCard(), remote.getCard(), localContact.getLocalCardFileName());
                HwLog.i(LOG_TAG, "[getUpdatePartialFlag] card result = " + flag);
                if (cardResult == 2 || cardResult == 3) {
                    flag |= UPDATE_CARD;
                }
            }
        }
        return flag;
    }

    @Override
    protected boolean isOnlySyncTag(Bean localBean, Bean cloudData) throws SyncAplicationException {
        boolean isEqual = false;
        if (localBean instanceof RawContactBean && cloudData instanceof RawContactBean) {
            RawContactBean local = (RawContactBean) localBean;
            RawContactBean remote = (RawContactBean) cloudData;
            if (!local.isFillFullData()) {
                Map<String, RawContactBean> updateMap = new HashMap<>(16);
                updateMap.put(local.getId(), local);
                if (local.isRecycleState()) {
                    RecycleLocalBuilder.buildLocalContact(mContext, new String[] {local.getId()},
                            updateMap,
                            SyncHelper.FillStatus.WHOLE);
                } else {
                    ContactLocalBuilder.buildLocalContact(mContext, new String[] {local.getId()},
                            updateMap,
                            SyncHelper.FillStatus.WHOLE);
                }
            }
            if (local.compareTo(remote) == 0 && local.getBeanState() == remote.getBeanState()) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    @Override
    ArrayList<UnstructData> buildUnStructDataList(Bean bean) {
        RawContactBean rawContactBean = (RawContactBean) bean;
        ArrayList<UnstructData> unstructDataList = null;
        if (rawContactBean.getPhotoFileName() != null) {
            unstructDataList = new ArrayList<UnstructData>(10);
            UnstructData unstructData = buildUnstructData(rawContactBean,
                    rawContactBean.getPhotoFileName());
            if (rawContactBean.getPhoto() != null) {
                unstructData.setHash(StringUtil.getHash(rawContactBean.getPhoto()));
            }
            unstructDataList.add(unstructData);
        }
        if (rawContactBean.getCardFileName() != null) {
            if (unstructDataList == null) {
                unstructDataList = new ArrayList<UnstructData>(10);
            }
            UnstructData unstructData = buildUnstructData(rawContactBean,
                    rawContactBean.getCardFileName());
            if (rawContactBean.getCard() != null) {
                unstructData.setHash(rawContactBean.getCard());
            }
            unstructDataList.add(unstructData);
        }

        return unstructDataList;
    }

    /**
     * Both entries share the bean's id and unstructured uuid. Only the name distinguishes photo
     * from card.
     */
    private UnstructData buildUnstructData(RawContactBean rawContactBean, String fileName) {
        UnstructData unstructData = new UnstructData();
        unstructData.setId(rawContactBean.getId());
        unstructData.setUnstruct_uuid(rawContactBean.getUnStructUid());
        unstructData.setName(fileName);
        return unstructData;
    }

    @Override
    Bean findIdenticalBean(List<Bean> localBeanList, Bean remoteBean) throws SyncAplicationException {
        List<String> syncIdList = new ArrayList<>(10);
        Map<String, RawContactBean> updateMap = new HashMap<>(16);
        int size = localBeanList.size();
        for (int i = 0; i < size; i++) {
            RawContactBean contactBean = null;
            if (localBeanList.get(i) instanceof RawContactBean) {
                contactBean = (RawContactBean) localBeanList.get(i);
            }
            if (contactBean == null) {
                continue;
            }
            if (!contactBean.isFillFullData()) {
                syncIdList.add(contactBean.getId());
                updateMap.put(contactBean.getId(), contactBean);
            }
        }
        List<Bean> allSameList = new ArrayList<>(10);
        List<Bean> appropriateList = new ArrayList<>(10);
        List<Bean> leastFitList = new ArrayList<>(10);
        if (syncIdList.size() != 0) {
            String[] ids = syncIdList.toArray(new String[0]);
            // Both builders get the same ids and map. Each one fills the beans that its own store
            // holds.
            ContactLocalBuilder.buildLocalContact(mContext, ids, updateMap, SyncHelper.FillStatus.WHOLE);
            RecycleLocalBuilder.buildLocalContact(mContext, ids, updateMap, SyncHelper.FillStatus.WHOLE);
        }
        RawContactBean remoteContact = (RawContactBean) remoteBean;

        int count = localBeanList.size();
        for (int i = 0; i < count; i++) {
            Bean bean = localBeanList.get(i);
            RawContactBean localContact = null;
            if (bean instanceof RawContactBean) {
                localContact = (RawContactBean) bean;
            }
            if (localContact == null) {
                continue;
            }
            // Only content-equal beans are ranked. Inside that set, the attachment flag and the
            // bean state decide the tier.
            if (localContact.compareTo(remoteContact) == 0) {
                int updateFlag = getUpdatePartialFlag(localContact, remoteBean);
                if (updateFlag == DO_ALL_UPDATE) {
                    if (localContact.getBeanState() == remoteContact.getBeanState()) {
                        localContact.setEqualCompareBeanExist(true);
                        return localContact;
                    } else {
                        allSameList.add(localContact);
                    }
                } else {
                    if (localContact.getBeanState() == remoteContact.getBeanState()) {
                        appropriateList.add(localContact);
                    } else {
                        leastFitList.add(localContact);
                    }
                }
            }
        }
        // Tiers are checked from best to worst, and within a tier the earliest local bean wins.
        if (allSameList.size() > 0) {
            return allSameList.get(0);
        } else if (appropriateList.size() > 0) {
            return appropriateList.get(0);
        } else if (leastFitList.size() > 0) {
            return leastFitList.get(0);
        }
        return localBeanList.get(0);
    }

    @Override
    public void setPhotoFileNameIfNull() throws SyncAplicationException {
        Cursor cursor = mDataHelper.queryDisplayPhotoData();
        ArrayList<ContentProviderOperation> batchOperation = new ArrayList<>(10);
        String id;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    id = cursor.getString(0);
                    String uuid = SyncHelper.getUuid();
                    // The uuid and id are logged only when flow logging is on.
                    if (HwLog.IS_HWFLOW) {
                        HwLog.i(LOG_TAG, "[setPhotoFileNameIfNull] " + uuid + ", " + id);
                    }
                    ContentProviderOperation operation = ContentProviderOperation
                            .newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withValue("data10", uuid)
                            .withSelection(ContactsContract.CommonDataKinds.Photo._ID
                                    + "=?", new String[] { id })
                            .build();
                    batchOperation.add(operation);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (batchOperation.size() > 0) {
            mDataHelper.updateSyncResult(batchOperation);
        }
    }

    /**
     * queryType 0 returns normal then recycle ids, and 1 returns normal ids only. Any other value
     * returns an empty list.
     */
    @Override
    public List<LocalId> queryLocalIds(int queryType) throws SyncAplicationException {
        List<LocalId> localIds = new ArrayList<>(0);
        // Logs the dirty local ids that override each row's own dirty column below.
        HwLog.i(LOG_TAG, StringUtil.arrayToString(mDirtyLocalIdList, ","));
        if (queryType == 0) {
            localIds.addAll(queryNormalLocalIds());
            localIds.addAll(queryRecycleLocalIds());
        } else if (queryType == 1) {
            localIds.addAll(queryNormalLocalIds());
        } else {
            HwLog.w(LOG_TAG, "[queryLocalIds] status is error");
        }
        return localIds;
    }

    /**
     * Reads normal data rows ordered by raw contact id and emits one LocalId per contact, with
     * recycle status 2. Dirty is forced to 1 for ids in the dirty list and otherwise taken from
     * column 1. haveFile becomes 1 when any photo-type row of the contact has a non-empty file id
     * in column 3. A null cursor throws code 2006.
     */
    private List<LocalId> queryNormalLocalIds() throws SyncAplicationException {
        Cursor cursor = mDataHelper.queryNormalDataOrderByRawContactId();
        List<LocalId> localIds = new ArrayList<>(10);
        if (cursor == null) {
            HwLog.w(LOG_TAG, "[queryNormalLocalIds] contact queryNormalLocalIds, cursor return null");
            throw new SyncAplicationException(2006,
                    "ContactSyncManager contact queryNormalLocalIds, cursor return null");
        }
        String rawContactId;
        List<String> syncIds = new ArrayList<>(10);
        // Starting at -1 makes the first row open a new LocalId. Later rows are grouped only while
        // adjacent rows share an id, which relies on the ordering by raw contact id.
        int id = -1;
        LocalId localId = null;
        try {
            while (cursor.moveToNext()) {
                int rowId = cursor.getInt(0);
                String mimetype;
                String fileId;
                // This is another data row of the contact already opened, so only its mimetype and
                // file id are needed.
                if (id == rowId) {
                    mimetype = cursor.getString(2);
                    fileId = cursor.getString(3);
                } else {
                    rawContactId = String.valueOf(rowId);
                    syncIds.add(rawContactId);
                    localId = new LocalId();
                    localIds.add(localId);
                    localId.setId(String.valueOf(rowId));
                    localId.setRecycleStatus(2);
                    if (mDirtyLocalIdList.contains(localId.getId())) {
                        localId.setDirty(1);
                    } else {
                        localId.setDirty(cursor.getInt(1));
                    }
                    mimetype = cursor.getString(2);
                    fileId = cursor.getString(3);
                    id = rowId;
                }
                // Only the standard photo mimetype and the second photo mimetype string can set
                // haveFile. Any other row is skipped.
                if (!ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimetype)
                        && !"vnd.android.cursor.item/vnd.com.huawei.camcard.photo".equals(mimetype)) {
                    continue;
                }
                HwLog.w(LOG_TAG, "[queryNormalLocalIds] rawContactId = " + rowId
                        + "; mimeType = " + mimetype
                        + "; photoFileId = " + fileId);
                if (!StringUtil.isNullOrEmpty(fileId) && localId != null) {
                    localId.setHaveFile(1);
                }
            }
            // The old-to-new id remapping for every contact seen is reported before the cursor
            // closes.
            if (!syncIds.isEmpty()) {
                changeLocalIds(syncIds);
            }
        } finally {
            cursor.close();
        }
        HwLog.i(LOG_TAG, "[queryNormalLocalIds] size = " + localIds.size());
        return localIds;
    }

    /**
     * Queries raw contacts whose _id is in syncIds and maps each non-empty old_local_id to its
     * current _id. For example, _id 15 with old_local_id "8" gives {"8":"15"}. The result goes to
     * the callback with true as the second argument.
     */
    private void changeLocalIds(List<String> syncIds) {
        StringBuilder idSelection = new StringBuilder(256);
        idSelection.append(ContactsContract.RawContacts._ID).append(" IN (");
        for (String id : syncIds) {
            idSelection.append("'").append(id).append("'").append(',');
        }
        // Removes the trailing comma so ids 3 and 4 give "_id IN ('3','4')". Callers pass a
        // non-empty list.
        idSelection.setLength(idSelection.length() - 1);
        idSelection.append(')');

        Cursor cursor = null;
        Map<String, String> idMap = new HashMap<>(16);
        try {
            cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, PROJECTION_OLD_LOCAL_ID,
                    idSelection.toString(), null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String oldId = cursor.getString(1);
                    if (TextUtils.isEmpty(oldId)) {
                        continue;
                    }
                    idMap.put(oldId, cursor.getString(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        mSyncJobCallback.onLocalIdChanged(idMap, true);
    }

    /**
     * Emits one LocalId per recycle row, with recycle status -1 and the same dirty rule as the
     * normal rows. haveFile is derived from the unstructured JSON in column 2. A null cursor
     * throws code 2006.
     */
    private List<LocalId> queryRecycleLocalIds() throws SyncAplicationException {
        Cursor cursor = mDataHelper.queryRecycleDataOrderByRawContactId();
        List<LocalId> localIds = new ArrayList<>(10);
        if (cursor == null) {
            HwLog.w(LOG_TAG, "[queryRecycleLocalIds] contact queryRecycleLocalIds, cursor return null");
            throw new SyncAplicationException(2006,
                    "ContactSyncManager contact queryRecycleLocalIds, cursor return null");
        }
        try {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(0);
                LocalId localId = new LocalId();
                localIds.add(localId);
                localId.setId(contactId);
                localId.setRecycleStatus(-1);
                if (mDirtyLocalIdList.contains(localId.getId())) {
                    localId.setDirty(1);
                } else {
                    localId.setDirty(cursor.getInt(1));
                }
                String unstructStr = cursor.getString(2);
                boolean haveFile;
                // The standard photo mimetype entries are checked first. The second photo mimetype
                // is consulted only when the first has no file.
                Map<String, List<ContactUnStructData>> unstructMap = JsonHelper.parseUnStructJson(unstructStr);
                List<ContactUnStructData> thumbnails = unstructMap
                        .get(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                haveFile = JsonHelper.hasUnStructDataFile(thumbnails);
                if (!haveFile) {
                    List<ContactUnStructData> avatars = unstructMap
                            .get("vnd.android.cursor.item/vnd.com.huawei.camcard.photo");
                    haveFile = JsonHelper.hasUnStructDataFile(avatars);
                }
                localId.setHaveFile(haveFile ? 1 : 0);
            }
        } finally {
            cursor.close();
        }
        if (HwLog.IS_HWFLOW) {
            HwLog.i(LOG_TAG, "[queryRecycleLocalIds] size = " + localIds.size());
        }
        return localIds;
    }

    @Override
    public void updateSyncResult(List<SyncData> addList, List<SyncData> updateList, List<String> deleteList,
            Map<String, DataSyncManager.SimpleData> localIdMap) throws SyncAplicationException {
        ArrayList<ContentProviderOperation> batchOperation = new ArrayList<>(10);
        operateAddSyncResult(batchOperation, addList, localIdMap);
        operateUpdateSyncResult(batchOperation, updateList, localIdMap);
        operateDeleteSyncResult(batchOperation, deleteList);
        if (batchOperation.size() > 0) {
            mDataHelper.updateSyncResult(batchOperation);
        }
    }

    @Override
    public void deleteAllDataWithDirtyTag() {
        // Delegates removal of all dirty-tagged data to the data helper.
        mDataHelper.deleteAllDataWithDirtyTag();
    }

    /**
     * Each id is deleted from both the normal raw contacts table and the recycle table. A delete
     * whose selection matches no row changes nothing, so whichever store lacks the id is
     * unaffected.
     */
    private void operateDeleteSyncResult(ArrayList<ContentProviderOperation> batchOperation, List<String> deleteList) {
        if (deleteList == null) {
            return;
        }
        for (String localId : deleteList) {
            batchOperation.add(ContentProviderOperation.newDelete(SqlConstants.CONTACT_RAW_URI)
                    .withSelection(ContactsContract.RawContacts._ID + "=?", new String[] { localId }).build());
            batchOperation.add(ContentProviderOperation.newDelete(RecycleSqlConstants.RecycleUri.RECYCLE_CONTACT_RAW_URI)
                    .withSelection("raw_contact_id=?",
                            new String[] { localId })
                    .build());
        }
    }

    private void operateUpdateSyncResult(ArrayList<ContentProviderOperation> batchOperation,
            List<SyncData> updateList,
            Map<String, DataSyncManager.SimpleData> localIdMap) {
        if (updateList == null) {
            return;
        }
        for (SyncData syncData : updateList) {
            modifyOrAddSyncResult(batchOperation, localIdMap, syncData);
        }
    }

    /**
     * Items missing a luid or guid are skipped. Recycle status -1 routes the writes to the recycle
     * table, keyed by raw_contact_id.
     */
    private void modifyOrAddSyncResult(ArrayList<ContentProviderOperation> batchOperation,
            Map<String, DataSyncManager.SimpleData> localIdMap, SyncData syncData) {
        if (syncData.getLuid() == null || syncData.getGuid() == null) {
            return;
        }
        Uri uri = SqlConstants.CONTACT_RAW_URI;
        String idSelection = ContactsContract.RawContacts._ID;
        if (syncData.getRecycleStatus() == -1) {
            uri = RecycleSqlConstants.RecycleUri.RECYCLE_CONTACT_RAW_URI;
            idSelection = "raw_contact_id";
        }
        DataSyncManager.SimpleData simpleData = localIdMap.get(syncData.getLuid());
        // Dirty is cleared only if the stored version still equals the version recorded in
        // localIdMap for this luid, so a row whose version has changed since keeps its dirty flag.
        batchOperation.add(ContentProviderOperation.newUpdate(uri)
                .withValue("dirty", "0")
                .withSelection(idSelection + "=? and version=?",
                        new String[] { syncData.getLuid(), simpleData.getVersion() })
                .build());
        // The sync columns are written whatever the version: sync1 takes the uuid from localIdMap,
        // sync2 the cloud guid and sync3 the unstructured uuid.
        batchOperation.add(
                ContentProviderOperation.newUpdate(uri)
                        .withValue("sync1", simpleData.getUuid())
                        .withValue("sync2", syncData.getGuid())
                        .withValue("sync3", syncData.getUnstruct_uuid())
                        .withSelection(idSelection + "=?",
                                new String[] { syncData.getLuid() })
                        .build());
    }

    private void operateAddSyncResult(ArrayList<ContentProviderOperation> batchOperation, List<SyncData> addList,
            Map<String, DataSyncManager.SimpleData> localIdMap) {
        if (addList == null) {
            return;
        }
        // Adds use the same writes as updates, linking each new local row to its cloud guid.
        for (SyncData syncData : addList) {
            modifyOrAddSyncResult(batchOperation, localIdMap, syncData);
        }
    }

    @Override
    String buildVcard(Bean bean) {
        // Any other bean type yields null instead of a vCard.
        if (bean instanceof RawContactBean) {
            return ContactVcardBuilder.buildVcard((RawContactBean) bean);
        }
        return null;
    }

    @Override
    void deleteDatas(List<String> deleteIdList) {
        // Uses the single-argument helper overload, which takes no recycle flag.
        mDataHelper.deleteRawContacts(deleteIdList);
    }

    @Override
    Bean merge(Bean local, Bean cloudData) {
        // The local bean always wins, and the cloud data is ignored.
        return local;
    }
}

/*
 * Reconciles local records with records coming from the cloud during a sync, leaving parsing,
 * storage, matching and merging to subclasses through abstract hooks. prepareSyncData must run
 * first: it loads local records by name, indexes those with a valid guid in mLocalContactMap, and
 * collects those without one under their combined name in mLocalNewMap. It also hands mLocalIdMap
 * to queryData as the map to fill. processCloudAdd, processCloudUpdate and deleteData then look up
 * these maps, removing entries as they are claimed, pass batches to operateData, and turn the
 * touched beans into UpdateResult records. clear resets the caches when a sync ends.
 */
package com.huawei.contacts.sync;

import android.content.Context;

import com.huawei.android.hicloud.sync.bean.QueryResult;
import com.huawei.android.hicloud.sync.bean.UpdateResult;
import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.android.hicloud.sync.service.aidl.LocalId;
import com.huawei.android.hicloud.sync.service.aidl.SyncData;
import com.huawei.android.hicloud.sync.service.aidl.UnstructData;
import com.huawei.contacts.sync.group.GroupBean;
import com.huawei.contacts.sync.rawcontact.ContactLocalBuilder;
import com.huawei.contacts.sync.rawcontact.RawContactBean;
import com.huawei.contacts.sync.rawcontact.RecycleLocalBuilder;
import com.huawei.contacts.sync.utils.Bean;
import com.huawei.contacts.sync.utils.BeanMap;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Base manager for syncing local data with the cloud.
 *
 */
public abstract class DataSyncManager {
    /**
     * Local records that already carry a valid cloud guid, keyed by that guid; an entry is removed
     * once a cloud add or update has claimed it, so the same guid is not handled twice in one
     * sync.
     */
    HashMap<String, Bean> mLocalContactMap = new HashMap<String, Bean>();

    /**
     * Local records keyed by local id, passed to queryData in prepareSyncData and read by
     * deleteData to find the record a cloud delete refers to.
     */
    HashMap<String, Bean> mLocalIdMap = new HashMap<String, Bean>();

    /**
     * Local records with no valid guid, grouped by combined name so cloud additions can be matched
     * against them; one name can hold several beans, which getLocalBean narrows with
     * findIdenticalBean.
     */
    BeanMap mLocalNewMap = new BeanMap();

    DataHelper mDataHelper;

    Context mContext;

    /**
     * Ids of local records whose content differed from the matched cloud record, collected while
     * processing cloud additions.
     */
    List<String> mDirtyLocalIdList = new ArrayList<String>();

    /**
     * With mode 1, an update for an unknown guid is downloaded as a new record and a delete of a
     * clean record only unlinks it from the cloud; with any other mode the update is only
     * acknowledged and the clean record is deleted.
     */
    private int mSyncMode;

    /**
     * Maps a local id to the id it was changed to.
     */
    Map<String, String> mLocalIdChangedMap = new HashMap<String, String>(16);

    /**
     * The context is kept as well as wrapped in DataHelper, because the contact builders used
     * during name and phone matching need it directly.
     */
    DataSyncManager(Context context) {
        mDataHelper = new DataHelper(context);
        mContext = context;
    }

    /**
     * To clear the data cache, it is generally called when synchronization ends.
     */
    public void clear() {
        mLocalContactMap.clear();
        mLocalIdMap.clear();
        mLocalNewMap.clear();
        mLocalIdChangedMap.clear();
    }

    void setSyncMode(int mode) {
        this.mSyncMode = mode;
    }

    /**
     * A bean for which SyncHelper.isInvalidUuid is true has its guid cleared and is filed under
     * its combined name in mLocalNewMap; every other bean goes to mLocalContactMap under its guid.
     */
    void prepareSyncData() throws SyncAplicationException {
        // mLocalIdMap is passed as queryData's output map, and the debug log below lists its keys
        // afterwards.
        List<Bean> localList = queryData(null, mLocalIdMap, SyncHelper.FillStatus.NAME);
        Bean local;
        if (HwLog.IS_HWDBG) {
            for (Map.Entry<String, Bean> entry : mLocalIdMap.entrySet()) {
                HwLog.d("DataSyncManager", "[prepareSyncData] mLocalIdMap : id = " + entry.getKey());
            }
        }
        for (int index = 0; index < localList.size(); index++) {
            local = localList.get(index);
            if (SyncHelper.isInvalidUuid(local.getGuid())) {
                // Clearing the guid leaves the bean unlinked, so it can take the guid of the cloud
                // record it is later matched to.
                local.setGuid(null);
                mLocalNewMap.put(local.getCombineName(), local);
            } else {
                mLocalContactMap.put(local.getGuid(), local);
            }
        }
        if (HwLog.IS_HWDBG) {
            for (Map.Entry<String, Bean> entry : mLocalContactMap.entrySet()) {
                HwLog.d("DataSyncManager", "[prepareSyncData] mLocalContactMap : id = "
                        + entry.getValue().getId());
            }
        }
    }

    abstract List<Bean> queryData(String[] idArr, Map<String, Bean> map,
                                  SyncHelper.FillStatus fillStatus)
            throws SyncAplicationException;

    /**
     * processCloudAdd and processCloudUpdate expect the returned ids to line up with addList by
     * position.
     */
    abstract List<String> operateData(List<Bean> addList, List<Bean> updateList,
                  boolean isSucceed) throws SyncAplicationException;

    /**
     * Default does nothing; a subclass that returns partial flags from getUpdatePartialFlag
     * applies those beans here, with updateFlg matching failedList by index.
     */
    void updateDataPartially(List<Bean> failedList, List<Integer> updateFlg,
                  List<Bean> updateList)
            throws SyncAplicationException {
    }

    /**
     * Receives dirty local records whose unstructured-data uuid was changed by a cloud update, so
     * only that uuid is stored.
     */
    abstract void operateUnStructUuid(List<Bean> unstructList)
            throws SyncAplicationException;

    /**
     * Download contact data.
     *
     * @param addList cloud add data list
     * @return the download result
     * @throws SyncAplicationException the synchronize error exception
     */
    List<UpdateResult> processCloudAdd(List<SyncData> addList) throws
            SyncAplicationException {
        // Each cloud addition is first matched to an unlinked local record of the same combined
        // name; without such a match it is looked up by guid in mLocalContactMap, and failing that
        // it becomes a new local record.
        Bean local;
        Bean cloudData;
        ArrayList<Bean> cloudAddList = new ArrayList<>(10);
        ArrayList<Bean> cloudUpdateList = new ArrayList<>(10);
        ArrayList<Bean> updateFailedList = new ArrayList<>(10);
        // succeedList holds merged beans that need no local write but still need a result.
        ArrayList<Bean> succeedList = new ArrayList<>(10);
        // Partial update flags, in the order of updateFailedList
        ArrayList<Integer> failedFlgList = new ArrayList<>(10);
        int size = addList.size();
        int index = 0;
        for (; index < size; index++) {
            // A record that fails to parse yields null and is skipped, so it produces no
            // UpdateResult.
            cloudData = getCloudBean(addList.get(index));
            if (cloudData == null) {
                continue;
            }
            if (HwLog.IS_HWFLOW) {
                HwLog.i("DataSyncManager", "[processCloudAdd] unStructUuid = "
                    + cloudData.getUnStructUid() + "; state = " + cloudData.getBeanState()
                    + "; guid = " + cloudData.getGuid());
            }
            String name = cloudData.getCombineName();
            // mLocalNewMap.get gives every unlinked local bean with this name, or null when there
            // is none.
            Optional<Bean> localBean = getLocalBean(mLocalNewMap.get(name), cloudData);
            if (!localBean.isPresent()) {
                handleSimilarDataNullList(cloudData, cloudAddList, cloudUpdateList);
                continue;
            }
            // If the cloud data include local data, request update if only find one
            local = localBean.get();
            // flg 0 or 1 takes the full merge path, while any other value is a partial-update flag
            // passed on to updateDataPartially; an already stored equal comparison forces 0.
            int flg;
            if (local.isEqualCompareBeanExist()) {
                flg = 0;
            } else {
                flg = getUpdatePartialFlag(local, cloudData);
            }
            // With flg 0 the pair counts as equal only if isOnlySyncTag says so; with a nonzero
            // flg it counts as different unless the local bean already holds an equal comparison.
            boolean isComparedEqual = isEqualLocalAndCloud(local, cloudData, flg);
            HwLog.i("DataSyncManager", "[processCloudAdd] updateFlag = " + flg
                + "; isComparedEqual = " + isComparedEqual);
            if (flg == 0 || flg == 1) {
                setUpdateSyncListAndUpdateList(local, cloudData,
                        isComparedEqual, succeedList, cloudUpdateList);
            } else {
                // If has different fields compare with local, set the partial update flag
                handleCloudBeanAndPartialList(cloudData, local, updateFailedList,
                        failedFlgList, flg);
                // A partial update always counts as a change, so the local id is recorded as dirty
                // below.
                isComparedEqual = false;
            }
            // If compare not equal,add local id to local change list
            if (!isComparedEqual) {
                mDirtyLocalIdList.add(local.getId());
            }
            // Removing the matched bean stops a second cloud record with the same name from
            // claiming it.
            mLocalNewMap.remove(name, local);
        }

        HwLog.d("DataSyncManager", "[processCloudAdd] mDirtyLocalIdList before = "
                + StringUtil.arrayToString(mDirtyLocalIdList, ","));
        // The last argument is true only when this manager is a GroupSyncManager; the returned ids
        // belong to cloudAddList by position.
        List<String> idList = operateData(cloudAddList, cloudUpdateList, this instanceof
            GroupSyncManager);
        // updateFailedList and failedFlgList were filled together, so each bean's flag sits at the
        // same index.
        updateDataPartially(updateFailedList, failedFlgList, succeedList);
        HwLog.d("DataSyncManager", "[processCloudAdd] mDirtyLocalIdList after = "
                + StringUtil.arrayToString(mDirtyLocalIdList, ","));

        return handleResultList(cloudUpdateList, succeedList, cloudAddList, idList,
                 updateFailedList);
    }

    /**
     * Example: with no stored equal result and flg 0 the answer comes from isOnlySyncTag; with flg
     * 1 it is false, so the merged bean is routed as an update.
     */
    private boolean isEqualLocalAndCloud(Bean local, Bean cloudData, int flg)
            throws SyncAplicationException {
        boolean isComparedEqual = false;
        if (local.isEqualCompareBeanExist()) {
            isComparedEqual = true;
        } else if (flg == 0) {
            isComparedEqual = isOnlySyncTag(local, cloudData);
        }
        return isComparedEqual;
    }

    /**
     * A single name match is taken directly and several are narrowed by findIdenticalBean. Groups
     * are accepted on name alone, while raw contacts must also match on name and phone numbers.
     */
    private Optional<Bean> getLocalBean(List<Bean> beanList,
                                        Bean cloudData) throws SyncAplicationException {
        if (beanList == null || beanList.isEmpty()) {
            return Optional.empty();
        }
        Bean localBean;
        // If has two and more of the same name contact, need to match again
        if (beanList.size() > 1) {
            localBean = findIdenticalBean(beanList, cloudData);
        } else {
            localBean = beanList.get(0);
        }
        if (cloudData instanceof GroupBean) {
            return Optional.of(localBean);
        } else {
            return findNameAndPhoneNumberEqualRawContactBean(localBean, cloudData);
        }
    }

    /**
     * The whole local contact is loaded, from the recycle store when the bean is in recycle state
     * and from normal contacts otherwise, before name and phone numbers are compared with the
     * cloud bean.
     */
    private Optional<Bean> findNameAndPhoneNumberEqualRawContactBean(Bean localRawContactBean,
            Bean cloudData) throws SyncAplicationException {
        // getLocalBean calls this only when cloudData is not a GroupBean, and both beans are cast
        // to RawContactBean.
        RawContactBean localBean = (RawContactBean) localRawContactBean;
        RawContactBean cloudBean = (RawContactBean) cloudData;
        // Load the whole local contact, then match name and phone number
        Map<String, RawContactBean> map = new HashMap<String, RawContactBean>(16);
        map.put(localBean.getId(),localBean);
        if(localBean.isRecycleState()) {
            RecycleLocalBuilder
                .buildLocalContact(mContext, new String[] {localBean.getId()}, map,
                        SyncHelper.FillStatus.WHOLE);
        } else {
            ContactLocalBuilder
                .buildLocalContact(mContext, new String[] {localBean.getId()}, map,
                        SyncHelper.FillStatus.WHOLE);
        }
        boolean equalNamePhoneNumber = localBean.isComparedNameAndPhoneNumberEqual(cloudBean);
        if (equalNamePhoneNumber) {
            return Optional.of(localBean);
        } else {
            return Optional.empty();
        }
    }

    /**
     * A true answer lets a matched pair be reported without a local write.
     */
    protected abstract boolean isOnlySyncTag(Bean localBean, Bean cloudData)
            throws SyncAplicationException;

    /**
     * Default 0 means no partial update, so every match takes the full merge path.
     */
    int getUpdatePartialFlag(Bean localBean, Bean cloudData) throws SyncAplicationException {
        return 0;
    }

    abstract Bean findIdenticalBean(List<Bean> beanList, Bean cloudData)
            throws SyncAplicationException;

    /**
     * A null entry inside idList aborts with error 20075; if idList is null or shorter than the
     * add list, the remaining beans get a null id. Example: three adds and ids [7, 9] leave the
     * third bean with id null.
     */
    private void handleAddList(List<Bean> cloudAddList,
                               List<String> idList) throws SyncAplicationException {
        Bean cloudData;
        String id;
        // Check if the rawcontact has data changed or add failed
        int count = cloudAddList.size();
        for (int i = 0; i < count; i++) {
            id = null;
            if (idList != null && i < idList.size()) {
                id = idList.get(i);
                if (id == null) {
                    HwLog.e("DataSyncManager", "[processCloudAdd] download add error");
                    throw new SyncAplicationException(20075,
                            "download add error");
                }
            }
            cloudData = cloudAddList.get(i);
            cloudData.setId(id);
        }
    }

    /**
     * Ids must be set on the added beans before their results are built. Update and equal lists
     * are built as downloads without file lists, while added and partially updated beans also
     * carry their unstructured file lists.
     */
    private List<UpdateResult> handleResultList(ArrayList<Bean> cloudUpdateList,
            ArrayList<Bean> succeedList,
            ArrayList<Bean> cloudAddList, List<String> idList,
            ArrayList<Bean> updateFailedList)
            throws SyncAplicationException {
        handleAddList(cloudAddList, idList);

        List<UpdateResult> listResult = buildUpdateResult(cloudUpdateList, true);
        listResult.addAll(buildUpdateResult(succeedList, true));
        listResult.addAll(buildUpdateResult(cloudAddList));
        listResult.addAll(buildUpdateResult(updateFailedList));
        return listResult;
    }

    /**
     * The unstructured uuid, recycle time and recycle status come from the SyncData envelope, not
     * from the parsed payload.
     */
    private Bean getCloudBean(SyncData data) {
        Bean cloudData = parseData(data.getGuid(), data.getData());
        if (cloudData == null) {
            return cloudData;
        }
        cloudData.setUnStructUid(data.getUnstruct_uuid());
        cloudData.setRecycleTime(data.getRecycleTime());
        cloudData.setBeanState(data.getRecycleStatus());
        return cloudData;
    }

    /**
     * Links the local bean to the cloud ids and merges. An equal pair, or a cloud record in
     * recycle state whose merged bean is not, goes to syncList and needs no write; a merged bean
     * in recycle state against a normal cloud record first passes through
     * processLocalBeanRecycleMoveToNormal; the rest go to updateList.
     */
    private void setUpdateSyncListAndUpdateList(
        Bean local, Bean cloudData, boolean isComparedEqual, List<Bean> syncList,
        List<Bean> updateList) {
        local.setUid(cloudData.getUid());
        local.setGuid(cloudData.getGuid());
        local.setUnStructUid(cloudData.getUnStructUid());
        Bean mergedBean = merge(local, cloudData);
        if (isComparedEqual) {
            syncList.add(mergedBean);
        } else {
            if (!cloudData.isRecycleState() && mergedBean.isRecycleState()) {
                updateList.add(processLocalBeanRecycleMoveToNormal(mergedBean));
            } else if (cloudData.isRecycleState() && !mergedBean.isRecycleState()) {
                syncList.add(mergedBean);
            } else {
                updateList.add(mergedBean);
            }
        }
    }

    /**
     * The bean comes back unchanged when its guid is already in mLocalContactMap or when it is not
     * a RawContactBean. Otherwise a clone with bean state 2 is returned for the update and the
     * original is registered under its guid; if cloning fails the original is returned without
     * registering.
     */
    private Bean processLocalBeanRecycleMoveToNormal(Bean localBean) {
        if (mLocalContactMap.containsKey(localBean.getGuid())) {
            HwLog.w("DataSyncManager", "already has guid, guid: " + localBean.getGuid());
            return localBean;
        }
        Bean cloneBean = localBean;
        try {
            if (cloneBean instanceof RawContactBean) {
                cloneBean = (Bean) ((RawContactBean)localBean).clone();
            } else {
                return localBean;
            }

            cloneBean.setBeanState(2);

            mLocalContactMap.put(localBean.getGuid(), localBean);
        } catch (CloneNotSupportedException e) {
            HwLog.e("DataSyncManager", "handleLocalRecycleMoveToNormal# clone failed.");
        }
        return cloneBean;
    }

    abstract Bean merge(Bean local, Bean cloudData);

    /**
     * The cloud bean takes the local id, version, bean state and recycle time, then is recorded
     * with its flag at the same index in both lists.
     */
    private void handleCloudBeanAndPartialList(Bean cloudData, Bean local,
               List<Bean> updateFailedList,
               List<Integer> failedFlgList, int flg) {
        cloudData.setId(local.getId());
        cloudData.setVersion(local.getVersion());
        cloudData.setBeanState(local.getBeanState());
        cloudData.setRecycleTime(local.getRecycleTime());
        updateFailedList.add(cloudData);
        failedFlgList.add(flg);
    }

    /**
     * A local bean already linked to this guid takes the cloud ids and recycle data, is marked
     * dirty, is merged for update and leaves mLocalContactMap; with no such bean the cloud record
     * is added as new.
     */
    private void handleSimilarDataNullList(Bean cloudData,
                           List<Bean> cloudAddList,
                           List<Bean> cloudUpdateList) {
        Bean local = mLocalContactMap.get(cloudData.getGuid());
        if (local != null) {
            local.setUid(cloudData.getUid());
            local.setGuid(cloudData.getGuid());
            local.setUnStructUid(cloudData.getUnStructUid());
            local.setBeanState(cloudData.getBeanState());
            local.setRecycleTime(cloudData.getRecycleTime());
            mDirtyLocalIdList.add(local.getId());
            cloudUpdateList.add(merge(local, cloudData));
            mLocalContactMap.remove(cloudData.getGuid());
        } else {
            cloudAddList.add(cloudData);
        }
    }

    abstract Bean parseData(String id, String data);

    public abstract void updateSyncResult(List<SyncData> addList,
                      List<SyncData> updateList,
                      List<String> deleteList,
                      Map<String, SimpleData> syncMap)
            throws SyncAplicationException;

    public abstract void deleteAllDataWithDeletedTag();

    public abstract void deleteAllDataWithDirtyTag();

    public abstract List<LocalId> queryLocalIds(int queryType) throws SyncAplicationException;

    public abstract void setPhotoFileNameIfNull() throws SyncAplicationException;

    /**
     * Cloud updates are matched by guid against mLocalContactMap. A dirty local record keeps its
     * content and only takes the new unstructured uuid; a clean one is overwritten with the cloud
     * data under its local id and version.
     */
    public List<UpdateResult> processCloudUpdate(List<SyncData> updateList)
            throws SyncAplicationException {
        List<UpdateResult> resultList = new ArrayList<>(10);
        ArrayList<Bean> downloadAddList = new ArrayList<>(10);
        ArrayList<Bean> downloadUpdateList = new ArrayList<>(10);
        ArrayList<Bean> dirtyUuList = new ArrayList<>(10);

        int count = updateList.size();
        Bean cloudData;
        Bean local;
        SyncData data;
        for (int index = 0; index < count; index++) {
            data = updateList.get(index);
            // A record that fails to parse is skipped and gets no result.
            cloudData = parseData(data.getGuid(), data.getData());
            if (cloudData != null) {
                cloudData.setUnStructUid(data.getUnstruct_uuid());
                cloudData.setBeanState(data.getRecycleStatus());
                cloudData.setRecycleTime(data.getRecycleTime());
                if (HwLog.IS_HWFLOW) {
                    HwLog.i("DataSyncManager", "[processCloudUpdate] unStructUUID = "
                            + cloudData.getUnStructUid()
                            + "; state = " + cloudData.getBeanState()
                            +  "; guid = " + cloudData.getGuid());
                }

                local = mLocalContactMap.get(cloudData.getGuid());

                if (local == null) {
                    if (mSyncMode == 1) {
                        downloadAddList.add(cloudData);
                    } else {
                        // The unknown guid is only acknowledged, with its recycle status, and
                        // nothing is written locally.
                        resultList.add(handleUpdateResult(data, true));
                    }

                } else {
                    // If local has dirty tag, stop sync, only change the uuid
                    if (local.isDirty()) {
                        local.setUnStructUid(data.getUnstruct_uuid());
                        dirtyUuList.add(local);
                        resultList.add(handleUpdateResult(data, false));
                        // Removal stops the same guid from being handled again in this sync.
                        mLocalContactMap.remove(local.getGuid());
                    } else {
                        cloudData.setId(local.getId());
                        cloudData.setVersion(local.getVersion());
                        downloadUpdateList.add(cloudData);
                    }
                }
            }
        }

        // Execute update and unstruct uuid
        List<String> idList = operateData(downloadAddList, downloadUpdateList, true);
        operateUnStructUuid(dirtyUuList);

        // Build result
        for (int i = 0; i < downloadAddList.size(); i++) {
            // Ids from operateData are matched to downloadAddList by position.
            downloadAddList.get(i).setId(idList.get(i));
        }
        resultList.addAll(buildUpdateResult(downloadAddList));
        resultList.addAll(buildUpdateResult(downloadUpdateList));

        return resultList;
    }

    /**
     * Reports the record under its own local id and guid; the recycle status is copied only when
     * isUpdateState is true.
     */
    private UpdateResult handleUpdateResult(SyncData data,
            boolean isUpdateState) {
        UpdateResult result = new UpdateResult();
        result.setId(data.getLuid());
        result.setGuid(data.getGuid());
        if (isUpdateState) {
            result.setRecycleStatus(data.getRecycleStatus());
        }
        return result;

    }

    /**
     * Every requested id is echoed in the result, even when no local record has it. A clean record
     * is deleted outside mode 1; in mode 1, and for any dirty record, it loses its uid, guid and
     * unstructured uuid, and only the clean mode-1 ones are written back.
     */
    public List<String> deleteData(List<String> cloudDeleteIdList)
            throws SyncAplicationException {
        List<String> resultList = new ArrayList<>();
        List<String> deleteIdList = new ArrayList<>();
        List<Bean> updateLocalList = new ArrayList<>();
        for (String id : cloudDeleteIdList) {
            Bean local = mLocalIdMap.get(id);
            resultList.add(id);

            if (local == null) {
                continue;
            }

            if (!local.isDirty()) {
                if (mSyncMode == 1) {
                    local.setUid(null);
                    local.setGuid(null);
                    local.setUnStructUid(null);
                    updateLocalList.add(local);
                } else {
                    deleteIdList.add(id);
                }
            } else {
                local.setUid(null);
                local.setGuid(null);
                local.setUnStructUid(null);
            }
        }
        if (deleteIdList.size() > 0) {
            deleteDatas(deleteIdList);
        }

        if (updateLocalList.size() > 0) {
            ArrayList<Bean> addList = new ArrayList<>(10);
            // With an empty add list, operateData only rewrites the unlinked records.
            operateData(addList, updateLocalList, false);
        }
        return resultList;
    }

    abstract void deleteDatas(List<String> deleteIdList);

    List<UpdateResult> buildUpdateResult(ArrayList<Bean> succeedList) {
        return buildUpdateResult(succeedList, false);
    }

    /**
     * A local id listed in mLocalIdChangedMap is swapped for its new id, both in the result and on
     * the bean. Unless isDownLoad is set, the bean's unstructured file list is attached when one
     * is returned.
     */
    List<UpdateResult> buildUpdateResult(ArrayList<Bean> succeedList,
                     boolean isDownLoad) {
        List<UpdateResult> result = new ArrayList<>(10);
        int size = succeedList.size();
        for (int i = 0; i < size; i++) {
            Bean bean = succeedList.get(i);
            UpdateResult updateResult = new UpdateResult();
            String localId = bean.getId();
            if (mLocalIdChangedMap.containsKey(localId)) {
                localId = mLocalIdChangedMap.get(localId);
                bean.setId(localId);
            }
            updateResult.setId(localId);
            updateResult.setGuid(bean.getGuid());
            updateResult.setRecycleStatus(bean.getBeanState());
            if (!isDownLoad) {
                ArrayList<UnstructData> list = buildUnStructDataList(bean);
                if (list != null) {
                    updateResult.setDownFileList(list);
                }
            }
            result.add(updateResult);
        }

        return result;
    }

    abstract ArrayList<UnstructData> buildUnStructDataList(Bean bean);

    /**
     * Each bean becomes a QueryResult with its vCard, ids, recycle data and any file list, and its
     * id, uid and version are also stored in syncMap under its id.
     */
    public List<QueryResult> dataQueryById(List<String> idList,
                                           Map<String, SimpleData> syncMap)
            throws SyncAplicationException {
        String[] idArr = idList.toArray(new String[0]);
        Map<String, Bean> map = new HashMap<>(16);
        List<Bean> beanList = queryData(idArr, map, SyncHelper.FillStatus.WHOLE);
        List<QueryResult> resultList = new ArrayList<>(10);
        for (Bean bean : beanList) {
            QueryResult queryResult = new QueryResult();
            String vCard = buildVcard(bean);
            SimpleData simpleData = new SimpleData(bean.getId(),
                    bean.getUid(), bean.getVersion());
            syncMap.put(bean.getId(), simpleData);
            queryResult.setData(vCard);
            queryResult.setUuid(bean.getUid());
            queryResult.setId(bean.getId());
            queryResult.setRecycleStatus(bean.getBeanState());
            queryResult.setRecycleTime(bean.getRecycleTime());
            queryResult.setUnstruct_uuuid(bean.getUnStructUid());
            List<UnstructData> fileList = buildUnStructDataList(bean);
            // An empty file list is left unset rather than attached.
            if(fileList != null && fileList.size() > 0){
                queryResult.setFileList(fileList);
            }
            resultList.add(queryResult);
        }
        return resultList;
    }

    abstract String buildVcard(Bean bean);

    /**
     * Simple map for synctag.
     *
     */
    public static class SimpleData {
        /**
         * Holds a record's local id, uid and version as captured by dataQueryById.
         */
        private String mId;

        private String mUuid;

        private String mVersion;

        SimpleData(String id,String uuid,String version) {
            this.mId = id;
            this.mUuid = uuid;
            this.mVersion = version;
        }

        public String getId() {
            return mId;
        }

        public String getUuid() {
            return mUuid;
        }

        public String getVersion() {
            return mVersion;
        }
    }
}

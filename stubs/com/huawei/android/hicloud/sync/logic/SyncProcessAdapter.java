/*
 * Stand-in for the cloud sync SDK's callback type: the steps the SDK (here CloudSync) calls on the app
 * during a sync, in the order CloudSync documents.
 */
package com.huawei.android.hicloud.sync.logic;

import com.huawei.android.hicloud.sync.bean.QueryResult;
import com.huawei.android.hicloud.sync.bean.UpdateResult;
import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.android.hicloud.sync.service.aidl.LocalId;
import com.huawei.android.hicloud.sync.service.aidl.SyncData;
import com.huawei.android.hicloud.sync.service.aidl.UnstructData;

import java.util.List;
import java.util.Map;

public abstract class SyncProcessAdapter {
    public abstract void onDownloadSyncStart(String dataType, Map<String, Integer> dataToDownloadCounts)
            throws SyncAplicationException;

    public abstract List<UpdateResult> updateStructData(String dataType, List<SyncData> addedDatas,
            List<SyncData> updatedDatas) throws SyncAplicationException;

    public abstract void onUnstructDataDownloadEnd(String dataType, List<UnstructData> succeedDataList,
            List<UnstructData> failedDataList, Map<Integer, List<String>> result, boolean hasMore,
            int totalSize) throws SyncAplicationException;

    public abstract List<String> deleteData(String dataType, List<String> dataIds)
            throws SyncAplicationException;

    public abstract List<LocalId> queryLocalIds(String dataType, int queryType) throws SyncAplicationException;

    public abstract void onUploadSyncStart(String dataType) throws SyncAplicationException;

    public abstract List<QueryResult> dataQueryByID(String type, List<String> idList)
            throws SyncAplicationException;

    public abstract List<Object> getUpdateDataResults() throws SyncAplicationException;

    public abstract void updateSyncResult(String dataType, List<SyncData> addedDataList,
            List<SyncData> updatedDataList, List<String> deletedDataList, Map<Integer, List<String>> result)
            throws SyncAplicationException;

    public abstract void hiCloudVersionTooLow(int versionCode);

    public abstract void onDataSyncEnd(String dataType, int resultCode) throws SyncAplicationException;

    public abstract void onSyncEnd();
}

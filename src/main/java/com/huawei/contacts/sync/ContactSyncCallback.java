/*
 * Handles the cloud sync library's callbacks for the address book and routes each step by data
 * type, "contact" or "group", to the matching DataSyncManager. A download start cleans up and
 * prepares local data, and the cloud's adds, updates and deletes are then applied. An upload start
 * resets the id-to-data map that dataQueryByID is given and that updateSyncResult later reads. A
 * successful contact end chains a group sync through CloudSync, while an error or a group end
 * closes the session with endSync. onSyncEnd records the success time, may start one download of
 * unstructured contact files, and then reports success or the cached error to SyncJobCallback.
 */
package com.huawei.contacts.sync;

import android.content.Context;
import android.database.SQLException;

import com.huawei.android.hicloud.sync.bean.QueryResult;
import com.huawei.android.hicloud.sync.bean.UpdateResult;
import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.android.hicloud.sync.logic.CloudSync;
import com.huawei.android.hicloud.sync.logic.SyncProcessAdapter;
import com.huawei.android.hicloud.sync.service.aidl.LocalId;
import com.huawei.android.hicloud.sync.service.aidl.SyncData;
import com.huawei.android.hicloud.sync.service.aidl.UnstructData;
import com.huawei.contacts.sync.utils.ConsistencyServiceHelper;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.sync.utils.SqlHelper;
import com.huawei.contacts.sync.utils.StringUtil;
import com.huawei.contacts.sync.utils.SyncHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactSyncCallback extends SyncProcessAdapter {
    private static final String TAG = "ContactSyncCallback";

    /**
     * Used by onDataSyncEnd and checkUnStructData; it stays null until setCloudSync is called, so
     * that call must come before any data type ends.
     */
    private CloudSync mSync;
    /**
     * Starts true and is recomputed only at a contact download start; a total pushed count of zero
     * makes checkUnStructData skip the file download.
     */
    private boolean mIsCloudPushData = true;
    /**
     * Cleared by any non-zero data type result and by the first successful save, so the last sync
     * time is written at most once per session.
     */
    private boolean mIsUpdateLastSyncTime = true;
    /**
     * Set when a data type ends with a code other than 0 or 122, or through setErrorFlagTrue; it
     * makes onAllSyncJobEnd report an error instead of success.
     */
    private boolean mIsSyncError = false;
    /**
     * Holds the code and data type of the latest failing end, overwriting earlier ones; they stay
     * -1 and null if only setErrorFlagTrue raised the error.
     */
    private int mCachedErrorCode = -1;
    private String mCachedErrorDataType = null;
    /**
     * Set on the first checkUnStructData call, so later onSyncEnd calls finish the job instead of
     * checking again.
     */
    private boolean mIsDoCheckUnStructData = false;
    /**
     * Once any updateSyncResult reports failed unstructured ids it stays false for the session,
     * which blocks the last sync time.
     */
    private boolean mIsUnStructDataSyncOk = true;

    private Context mContext;
    private HashMap<String, DataSyncManager> mManagerMap;
    /**
     * Handed to the manager in dataQueryByID and in updateSyncResult, so the two calls share
     * state; it is emptied at each upload start.
     */
    private HashMap<String, DataSyncManager.SimpleData> mIdDataMap = new HashMap<>();
    /**
     * A value of 1 is logged as merge; the value goes to the manager at each download start and to
     * the chained group sync.
     */
    private int mSyncMode;
    private SyncJobCallback mCallback;

    /**
     * Only "contact" and "group" get a manager. For any other type, mManagerMap.get returns null,
     * and in most callbacks the resulting NullPointerException is reported as -10000 through
     * handleException.
     */
    ContactSyncCallback(Context context, SyncJobCallback callback) {
        mCallback = callback;
        mContext = context;
        mManagerMap = new HashMap<String, DataSyncManager>();
        mManagerMap.put("contact", new ContactSyncManager(mContext, callback));
        mManagerMap.put("group", new GroupSyncManager(mContext));
    }

    public void setCloudSync(CloudSync sync) {
        mSync = sync;
    }

    /**
     * A new mode takes effect at the next onDownloadSyncStart and in the group sync started from
     * onDataSyncEnd.
     */
    public void setSyncMode(int syncMode) {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "setSyncMode: " + (syncMode == 1
                    ? "merge" : "normal"));
        }
        mSyncMode = syncMode;
    }

    @Override
    public void onDownloadSyncStart(String dataType,
            Map<String, Integer> dataToDownloadCounts)
            throws SyncAplicationException {
        try {
            // This exception is thrown inside the try, so the Throwable branch passes it through
            // handleException unchanged and the caller sees -10001.
            if (dataType == null || dataToDownloadCounts == null) {
                throw new SyncAplicationException(-10001,
                        "ContactSyncCallback onDownloadSyncStart");
            }
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "onDownloadSyncStart dataType:" + dataType);
                HwLog.i(TAG, " num " + StringUtil.mapToString(dataToDownloadCounts));
            }
            // Update cloud size state.
            checkCloudSyncSize(dataType, dataToDownloadCounts);
            SyncHelper.cleanSyncEnv(mContext);
            DataSyncManager dataManager = mManagerMap.get(dataType);
            // The mode is set before the delete and prepare calls, so those steps run under the
            // mode chosen by setSyncMode.
            dataManager.setSyncMode(mSyncMode);
            dataManager.deleteAllDataWithDeletedTag();
            dataManager.deleteAllDataWithDirtyTag();
            dataManager.prepareSyncData();
        } catch (SQLException exception) {
            throw new SyncAplicationException(2007,
                    "onDownloadSyncStart");
        } catch (Throwable throwable) {
            throw handleException("onDownloadSyncStart", throwable);
        }
    }

    @Override
    public List<UpdateResult> updateStructData(String dataType,
            List<SyncData> addedDatas, List<SyncData> updatedDatas) throws SyncAplicationException {
        try {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "updateStructData dataType:" + dataType);
                HwLog.i(TAG, "cloudAdded:" + StringUtil.syncDataToStringForLog(addedDatas));
                HwLog.i(TAG, "cloudModified:"
                        + StringUtil.syncDataToStringForLog(updatedDatas));
            }
            // The null check comes after the logging, so a null type is still logged before the
            // call fails with -10001.
            if (dataType == null) {
                throw new SyncAplicationException(-10001,
                        "ContactSyncCallback updateStructData");
            }
            // Add results come first and update results follow, in input order; the capacity of 10
            // is only an initial size.
            List<UpdateResult> resultSet = new ArrayList<>(10);
            // Null or empty lists skip the manager, so two empty inputs return an empty list
            // without touching the database.
            if (addedDatas != null && addedDatas.size() > 0) {
                List<UpdateResult> addResultSet =
                        mManagerMap.get(dataType).processCloudAdd(addedDatas);
                resultSet.addAll(addResultSet);
            }
            if (updatedDatas != null && updatedDatas.size() > 0) {
                List<UpdateResult> modifyResultSet =
                        mManagerMap.get(dataType).processCloudUpdate(updatedDatas);
                resultSet.addAll(modifyResultSet);
            }
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "updateStructData result size :" + resultSet.size());
                HwLog.i(TAG, "updateStructData result :"
                        + StringUtil.updateResultToStringForLog(resultSet));
            }
            return resultSet;
        } catch (SQLException exception) {
            throw new SyncAplicationException(2007,
                    "updateStructData");
        } catch (Throwable throwable) {
            throw handleException("updateStructData", throwable);
        }
    }

    @Override
    public void onUnstructDataDownloadEnd(String dataType,
            List<UnstructData> succeedDataList, List<UnstructData> failedDataList,
            Map<Integer, List<String>> result, boolean hasMore,
            int totalSize) throws SyncAplicationException {
        try {
            if (dataType == null) {
                throw new SyncAplicationException(-10001,
                        "ContactSyncCallback onUnstructDataDownloadEnd");
            }
            // Only contact files are stored. A group end is accepted and does nothing, and failed
            // entries are only logged.
            if (dataType.equals("contact")) {
                if (HwLog.IS_HWFLOW && succeedDataList != null) {
                    HwLog.i(TAG, "succeed data size " + succeedDataList.size()
                            + " succeedDataList:"
                            + StringUtil.unStructDataToStringForLog(succeedDataList));
                }
                if (HwLog.IS_HWFLOW && failedDataList != null) {
                    HwLog.i(TAG, "failedDataList:"
                            + StringUtil.unStructDataToStringForLog(failedDataList)
                            + ", failed data size " + failedDataList.size());
                }
                SqlHelper.insertUnStructData(mContext, succeedDataList);
            }
        } catch (SQLException exception) {
            throw new SyncAplicationException(2007,
                    "onUnstructDataDownloadEnd");
        } catch (Throwable throwable) {
            throw handleException("onUnstructDataDownloadEnd", throwable);
        }
    }

    @Override
    public List<String> deleteData(String dataType, List<String> dataIds)
            throws SyncAplicationException {
        try {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "deleteData dataType:" + dataType + "; size = "
                        + (dataIds != null ? dataIds.size() : 0));
                HwLog.i(TAG, "delete id:" + StringUtil.arrayToString(dataIds, ","));
            }
            if (dataType == null) {
                throw new SyncAplicationException(-10001,
                        "ContactSyncCallback deleteData");
            }
            // Null ids return an empty list without calling the manager, so the cloud is told
            // nothing was deleted.
            if (dataIds == null) {
                return new ArrayList<>(10);
            }
            List<String> deleteResultSet = mManagerMap.get(dataType).deleteData(dataIds);
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "delete id result size :" + deleteResultSet.size());
                HwLog.i(TAG, "delete id result:"
                        + StringUtil.arrayToString(deleteResultSet, ","));
            }
            return deleteResultSet;
        } catch (SQLException exception) {
            throw new SyncAplicationException(2007,
                    "deleteData");
        } catch (Throwable throwable) {
            throw handleException("deleteData", throwable);
        }
    }

    @Override
    public List<LocalId> queryLocalIds(String dataType, int queryType)
            throws SyncAplicationException {
        try {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "queryLocalIds dataType:" + dataType
                        + "; status = " + queryType);
            }
            if (dataType == null) {
                throw new SyncAplicationException(-10001,
                        "ContactSyncCallback updateStructData");
            }
            DataSyncManager dataSyncManager = mManagerMap.get(dataType);
            // Unlike the other callbacks, an unknown type is caught here and reported as -10001
            // instead of surfacing as a NullPointerException mapped to -10000.
            if (dataSyncManager == null) {
                throw new SyncAplicationException(-10001,
                        "ContactSyncCallback dataSyncManager");
            }
            List<LocalId> localIdList = dataSyncManager.queryLocalIds(queryType);
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "queryLocalIds result size :"
                        + (localIdList != null ? localIdList.size() : 0));
            }
            // Unlike the logs around it, this one is not gated by IS_HWFLOW and runs on every
            // call.
            HwLog.i(TAG, "queryLocalIds result:"
                    + StringUtil.localIdToStringForLog(localIdList));
            return localIdList;
        } catch (SQLException exception) {
            throw new SyncAplicationException(2007,
                    "queryLocalIds");
        } catch (Throwable throwable) {
            throw handleException("queryLocalIds", throwable);
        }
    }

    @Override
    public void onUploadSyncStart(String dataType) throws SyncAplicationException {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onUploadSyncStart dataType:" + dataType);
        }
        if (dataType == null) {
            throw new SyncAplicationException(-10001,
                    "ContactSyncCallback onUploadSyncStart");
        }
        // Clearing here keeps entries from an earlier upload round or data type out of this
        // round's updateSyncResult.
        mIdDataMap.clear();
        // Prepare photo files.
        try {
            if (dataType.equals("contact")) {
                DataSyncManager dataManager = mManagerMap.get(dataType);
                dataManager.setPhotoFileNameIfNull();
            }
        } catch (SQLException exception) {
            throw new SyncAplicationException(2007,
                    "onUploadSyncStart");
        } catch (Throwable throwable) {
            throw handleException("onUploadSyncStart", throwable);
        }
    }

    @Override
    public List<QueryResult> dataQueryByID(String type, List<String> idList)
            throws SyncAplicationException {
        try {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "dataQueryByID dataType:" + type
                        + "; size = " + (idList != null ? idList.size() : 0));
                HwLog.i(TAG, "query ids:" + StringUtil.arrayToString(idList, ","));
            }
            if (type == null) {
                throw new SyncAplicationException(-10001,
                        "ContactSyncCallback dataQueryByID");
            }
            if (idList == null) {
                return new ArrayList<>(10);
            }
            // The manager receives the shared mIdDataMap, whose entries are logged below and later
            // passed to updateSyncResult for this data type.
            List<QueryResult> resultSet = mManagerMap.get(type).dataQueryById(idList, mIdDataMap);
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "dataQueryByID result:"
                        + StringUtil.queryResultToStringForLog(resultSet));
                HwLog.i(TAG, "dataQueryByID result size :" + resultSet.size());
                List<DataSyncManager.SimpleData> simpleDataList = new ArrayList<>(10);
                for (Map.Entry<String, DataSyncManager.SimpleData> entry : mIdDataMap.entrySet()) {
                    simpleDataList.add(entry.getValue());
                }
                HwLog.i(TAG, "ids result:" + StringUtil.simpleDataToStringForLog(simpleDataList));
            }
            return resultSet;
        } catch (SQLException exception) {
            // SQL errors here map to 2006, while every other callback uses 2007.
            throw new SyncAplicationException(2006,
                    "dataQueryByID");
        } catch (Throwable throwable) {
            throw handleException("dataQueryByID", throwable);
        }
    }

    @Override
    public List<Object> getUpdateDataResults() throws SyncAplicationException {
        return null;
    }

    @Override
    public void updateSyncResult(String dataType,
            List<SyncData> addedDataList, List<SyncData> updatedDataList,
            List<String> deletedDataList, Map<Integer, List<String>> result)
            throws SyncAplicationException {
        try {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "updateSyncResult dataType:" + dataType);
                HwLog.i(TAG, "add size = " + (addedDataList != null
                        ? addedDataList.size() : 0) + "; add Result:"
                        + StringUtil.syncDataToStringForLog(addedDataList));
                HwLog.i(TAG, "modify size = " + (updatedDataList != null
                        ? updatedDataList.size() : 0) + "; modify Result:"
                        + StringUtil.syncDataToStringForLog(updatedDataList));
                HwLog.i(TAG, "delete size = " + (deletedDataList != null
                        ? deletedDataList.size() : 0) + "; delete Result:"
                        + StringUtil.arrayToString(deletedDataList, ","));
            }
            if (dataType == null) {
                throw new SyncAplicationException(-10001,
                        "ContactSyncCallback updateSyncResult");
            }
            // The list under key 3001 holds ids of unstructured data that failed. Because the flag
            // is recomputed only while it is still true, one failure sticks. For example, a call
            // with ["5"] makes it false, and a later call with null leaves it false.
            if (result != null) {
                List<String> unStructDataErrorIds = result.get(3001);
                // Update unstruct data sync result.
                if (mIsUnStructDataSyncOk) {
                    mIsUnStructDataSyncOk = (unStructDataErrorIds == null
                            || unStructDataErrorIds.isEmpty());
                }
            }

            DataSyncManager dataSyncManager = mManagerMap.get(dataType);
            // The map filled during the upload queries lets the manager match the cloud's results
            // to local rows.
            dataSyncManager.updateSyncResult(addedDataList, updatedDataList,
                    deletedDataList, mIdDataMap);
        } catch (SQLException exception) {
            throw new SyncAplicationException(2007,
                    "updateSyncResult");
        } catch (Throwable throwable) {
            throw handleException("updateSyncResult", throwable);
        }
    }

    public boolean isUnStructDataSyncOk() {
        return mIsUnStructDataSyncOk;
    }

    @Override
    public void hiCloudVersionTooLow(int versionCode) {
    }

    @Override
    public void onDataSyncEnd(String dataType, int resultCode) throws SyncAplicationException {
        try {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "onDataSyncEnd dataType:" + dataType + "; resultCode = "
                        + resultCode);
            }
            if (dataType == null) {
                throw new SyncAplicationException(-10001,
                        "ContactSyncCallback onDataSyncEnd");
            }
            // Any non-zero code blocks the last sync time, including 122, which is still treated
            // as a success for chaining.
            if (resultCode != 0) {
                mIsUpdateLastSyncTime = false;
            }
            // Group successes never overwrite the stored code. After contact 0 and group 0 the
            // stored value is contact's 0, while a group failure does replace it.
            if (!dataType.equals("group")
                    || resultCode != 0) {
                ConsistencyServiceHelper.setResultCode(resultCode);
            }

            // On success, a contact end starts the group sync and returns without endSync; the
            // group's own onDataSyncEnd later closes the session.
            if (resultCode == 0 || resultCode == 122) {
                if (dataType.equals("contact")) {
                    mSync.syncData("addressbook", "group", 2,
                            300, 104, mSyncMode);
                    return;
                }
            } else {
                mIsSyncError = true;
                mCachedErrorCode = resultCode;
                mCachedErrorDataType = dataType;
            }

            List<String> dataTypes = new ArrayList<String>();
            dataTypes.add("contact");
            dataTypes.add("group");
            List<String> resultCodes = new ArrayList<String>();
            // The codes line up with dataTypes. A contact end reaching this point has failed, so
            // its code goes first and group gets "1". A group end gives contact "0" and its own
            // code second. For example, contact failing with 5 yields ["5","1"], and group ending
            // 0 yields ["0","0"].
            if (dataType.equals("contact")) {
                resultCodes.add(String.valueOf(resultCode));
                resultCodes.add("1");
            } else {
                resultCodes.add("0");
                resultCodes.add(String.valueOf(resultCode));
            }
            mSync.endSync("addressbook", dataTypes, resultCodes);
        } catch (SQLException exception) {
            throw new SyncAplicationException(2007,
                    "onDataSyncEnd");
        } catch (Throwable throwable) {
            throw handleException("onDataSyncEnd", throwable);
        }
    }

    /**
     * This raises the error without caching a code, so onSyncError gets whatever code and type an
     * earlier failing end cached, or -1 and null if none.
     */
    protected void setErrorFlagTrue() {
        mIsSyncError = true;
    }

    @Override
    public void onSyncEnd() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "onSyncEnd");
        }
        // This runs on every onSyncEnd, but saveSyncLastTime clears its own flag, so a second call
        // after the file download does not overwrite the time.
        saveSyncLastTime();
        // checkUnStructData runs only when the first two tests are false. It sets
        // mIsDoCheckUnStructData, so the check runs at most once. When it starts a download,
        // completion waits for a later onSyncEnd call, which then takes the mIsDoCheckUnStructData
        // branch.
        if (mIsSyncError || mIsDoCheckUnStructData || !checkUnStructData()) {
            onAllSyncJobEnd();
        }
    }

    /**
     * Reports exactly one outcome, an error with the cached values or a plain end, and then clears
     * every manager, whatever the result.
     */
    private void onAllSyncJobEnd() {
        if (mIsSyncError) {
            mCallback.onSyncError(mCachedErrorDataType, mCachedErrorCode);
        } else {
            mCallback.onSyncEnd();
        }
        for (Map.Entry<String, DataSyncManager> entry : mManagerMap.entrySet()) {
            entry.getValue().clear();
        }
    }

    /**
     * A SyncAplicationException keeps its code, for example -10001 from a null check inside a try.
     * Any other throwable, such as a NullPointerException, becomes -10000, and only the function
     * name is logged.
     */
    private SyncAplicationException handleException(String function, Throwable throwable) {
        HwLog.e(TAG, "Failed in " + function);
        if (throwable instanceof SyncAplicationException) {
            return (SyncAplicationException) throwable;
        }
        return new SyncAplicationException(-10000);
    }

    /**
     * Returns true only when a download was started. It returns false when the last contact
     * download pushed nothing, when building the list failed (the error is logged and the list
     * stays null), or when the list is empty. The check-done flag is set first, so a false result
     * still counts as the one check.
     */
    private boolean checkUnStructData() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(TAG, "checkUnStructData.");
        }
        mIsDoCheckUnStructData = true;
        boolean canDoSync = false;
        List<UnstructData> dataToDownload = null;
        if (!mIsCloudPushData) {
            HwLog.i(TAG, "[checkUnStructData] "
                    + "mIsCloudNoPushData = " + mIsCloudPushData);
            return canDoSync;
        }
        try {
            dataToDownload = SqlHelper.buildUnStructData(mContext);
        } catch (SyncAplicationException exception) {
            HwLog.e(TAG, "[checkUnStructData] dataToDownload error.");
        }
        if (dataToDownload != null && !dataToDownload.isEmpty()) {
            canDoSync = true;
            if (HwLog.IS_HWFLOW) {
                HwLog.i(TAG, "downUnStructData. size: " + dataToDownload.size());
            }
            // Completion is left to a later onSyncEnd; returning true keeps the current onSyncEnd
            // from finishing the job.
            mSync.downUnstructFile("addressbook", "contact",
                    dataToDownload, 104);
        }
        return canDoSync;
    }

    private void checkCloudSyncSize(
            String dataType, Map<String, Integer> dataToDownloadCounts) {
        // Only contact updates the push flag and size, so a group start leaves the values from the
        // last contact start in place.
        if ("contact".equals(dataType)) {
            int cloudSize = 0;
            // Sums every per-key count, so {a:3, b:0} gives 3; a null count would fail on unboxing
            // and surface as -10000.
            for (Integer count : dataToDownloadCounts.values()) {
                cloudSize += count;
            }
            setCloudPushDataToContactsSyncFlag(cloudSize);
            mCallback.onCloudSyncSize(cloudSize);
        }
    }

    /**
     * Set mIsCloudPushData.
     *
     * @param cloudSize number of data items the cloud pushes.
     */
    private void setCloudPushDataToContactsSyncFlag(int cloudSize) {
        // Any non-zero total, even a negative one, counts as pushed data.
        if (cloudSize == 0) {
            mIsCloudPushData = false;
        } else {
            mIsCloudPushData = true;
        }
    }

    /**
     * Record the success sync time.
     */
    private void saveSyncLastTime() {
        // Writes only when no data type ended with a non-zero code and no unstructured failures
        // were reported; clearing the flag first makes the write happen once.
        if (mIsUpdateLastSyncTime && mIsUnStructDataSyncOk) {
            mIsUpdateLastSyncTime = false;
            // The stored value is wall-clock milliseconds, the value CloudConsistencyService
            // reports as the last success time through ConsistencyServiceHelper.
            long syncEndTime = System.currentTimeMillis();
            SyncHelper.getSharePreference(mContext)
                    .edit()
                    .putLong("last_sync_time", syncEndTime)
                    .apply();
        }
    }
}

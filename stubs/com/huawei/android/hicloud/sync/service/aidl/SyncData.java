/*
 * Stand-in for the cloud sync SDK's record: one cloud record as the SDK hands it to the app (luid only when
 * the device already holds it) and as it confirms an upload.
 */
package com.huawei.android.hicloud.sync.service.aidl;

public class SyncData {
    private final String mLuid;
    private final String mGuid;
    private final String mData;
    private final String mUnstructUuid;
    private final int mRecycleStatus;
    private final long mRecycleTime;

    public SyncData(String luid, String guid, String data, String unstructUuid, int recycleStatus,
            long recycleTime) {
        mLuid = luid;
        mGuid = guid;
        mData = data;
        mUnstructUuid = unstructUuid;
        mRecycleStatus = recycleStatus;
        mRecycleTime = recycleTime;
    }

    public String getLuid() {
        return mLuid;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getData() {
        return mData;
    }

    public String getUnstruct_uuid() {
        return mUnstructUuid;
    }

    public int getRecycleStatus() {
        return mRecycleStatus;
    }

    public long getRecycleTime() {
        return mRecycleTime;
    }
}

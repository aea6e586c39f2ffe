/*
 * Stand-in for the cloud sync SDK's upload entry: a local record as the app hands it up (the setter of the
 * file set id is spelled as the callers spell it).
 */
package com.huawei.android.hicloud.sync.bean;

import com.huawei.android.hicloud.sync.service.aidl.UnstructData;

import java.util.List;

public class QueryResult {
    private String mData;
    private String mUuid;
    private String mId;
    private int mRecycleStatus;
    private long mRecycleTime;
    private String mUnstructUuid;
    private List<UnstructData> mFileList;

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public int getRecycleStatus() {
        return mRecycleStatus;
    }

    public void setRecycleStatus(int recycleStatus) {
        mRecycleStatus = recycleStatus;
    }

    public long getRecycleTime() {
        return mRecycleTime;
    }

    public void setRecycleTime(long recycleTime) {
        mRecycleTime = recycleTime;
    }

    public String getUnstruct_uuuid() {
        return mUnstructUuid;
    }

    public void setUnstruct_uuuid(String unstructUuid) {
        mUnstructUuid = unstructUuid;
    }

    public List<UnstructData> getFileList() {
        return mFileList;
    }

    public void setFileList(List<UnstructData> fileList) {
        mFileList = fileList;
    }
}

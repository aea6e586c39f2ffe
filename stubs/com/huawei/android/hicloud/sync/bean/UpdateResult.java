/*
 * Stand-in for the cloud sync SDK's download result: the local id that now holds a cloud record, and the
 * files it still needs.
 */
package com.huawei.android.hicloud.sync.bean;

import com.huawei.android.hicloud.sync.service.aidl.UnstructData;

import java.util.List;

public class UpdateResult {
    private String mId;
    private String mGuid;
    private int mRecycleStatus;
    private List<UnstructData> mDownFileList;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public void setRecycleStatus(int recycleStatus) {
        mRecycleStatus = recycleStatus;
    }

    public List<UnstructData> getDownFileList() {
        return mDownFileList;
    }

    public void setDownFileList(List<UnstructData> downFileList) {
        mDownFileList = downFileList;
    }
}

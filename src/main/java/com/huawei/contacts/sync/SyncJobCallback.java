package com.huawei.contacts.sync;

import java.util.Map;

/**
 * Listener with four callbacks: local id changes, cloud sync size, sync errors and the end of a
 * sync.
 */
public interface SyncJobCallback {

    void onLocalIdChanged(Map<String, String> localIdChanges, boolean isNeedUpdate);

    void onCloudSyncSize(int cloudSyncSize);

    void onSyncError(String type, int errorCode);

    void onSyncEnd();
}

/*
 * Stand-in for the cloud sync SDK's client (which binds the cloud app's sync service): it runs the sync
 * against the stand-in cloud of CloudStore, on one thread of its own, calling the app's SyncProcessAdapter.
 * One syncData pass: onDownloadSyncStart, updateStructData (cloud adds, then cloud edits), deleteData
 * (cloud deletes), the files through the app's provider (set_download_file) and onUnstructDataDownloadEnd;
 * then queryLocalIds, onUploadSyncStart, per batch dataQueryByID (files through get_upload_files) and
 * updateSyncResult; then onDataSyncEnd. endSync leads to onSyncEnd.
 */
package com.huawei.android.hicloud.sync.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.huawei.android.hicloud.sync.bean.QueryResult;
import com.huawei.android.hicloud.sync.bean.UpdateResult;
import com.huawei.android.hicloud.sync.exception.SyncAplicationException;
import com.huawei.android.hicloud.sync.service.aidl.LocalId;
import com.huawei.android.hicloud.sync.service.aidl.SyncData;
import com.huawei.android.hicloud.sync.service.aidl.UnstructData;
import com.huawei.android.hicloud.sync.util.SyncLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CloudSync {
    private static final String TAG = "CloudSync";

    private static final Uri APP_PROVIDER = Uri.parse("content://com.huawei.contacts.sync.cloudSync");

    private final Context mContext;

    private final SyncProcessAdapter mAdapter;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    private volatile boolean mIsUnbound = false;

    public CloudSync(Context context, String syncType, SyncProcessAdapter adapter) {
        mContext = context;
        mAdapter = adapter;
    }

    /** 1: the user has the cloud sync of this type on. */
    public static int getSwitchState(Context context, String syncType) {
        return CloudStore.getSwitchState(context);
    }

    /** The cloud app is present and genuine: here the stand-in cloud always is. */
    public static boolean checkHiCloudValidate(Context context) {
        return true;
    }

    /** The stand-in's result codes are already the SDK's error types. */
    public int parseException(int resultCode) {
        return resultCode;
    }

    public void syncData(String syncType, String dataType, int dataKind, int batchSize, int version,
            int syncMode) {
        post(() -> {
            CloudStore store = CloudStore.of(mContext);
            int resultCode = store.takeError();
            try {
                if (resultCode == 0) {
                    download(store, dataType, batchSize, syncMode);
                    upload(store, dataType, batchSize);
                }
            } catch (SyncAplicationException e) {
                resultCode = e.getErrCode();
            } catch (RuntimeException e) {
                SyncLog.e(TAG, "sync failed: " + e);
                resultCode = -10000;
            } finally {
                store.save();
            }
            try {
                mAdapter.onDataSyncEnd(dataType, resultCode);
            } catch (SyncAplicationException e) {
                SyncLog.e(TAG, "onDataSyncEnd failed: " + e.getErrCode());
                post(mAdapter::onSyncEnd);
            }
        });
    }

    public void endSync(String syncType, List<String> dataTypes, List<String> resultCodes) {
        post(mAdapter::onSyncEnd);
    }

    /** Files of records the app holds but lacks: delivered, then onSyncEnd again. */
    public void downUnstructFile(String syncType, String dataType, List<UnstructData> files, int version) {
        post(() -> {
            try {
                deliverFiles(CloudStore.of(mContext), dataType, files);
            } catch (SyncAplicationException e) {
                SyncLog.e(TAG, "file download failed: " + e.getErrCode());
            }
            mAdapter.onSyncEnd();
        });
    }

    /** The app moved records to other local ids. */
    public int replaceEtagLuid(Map<String, String> oldToNewLuid, String dataType) {
        CloudStore store = CloudStore.of(mContext);
        Map<String, CloudStore.Etag> etags = store.etags(dataType);
        synchronized (store) {
            oldToNewLuid.forEach((oldLuid, newLuid) -> {
                CloudStore.Etag etag = etags.remove(oldLuid);
                if (etag != null) {
                    etags.put(newLuid, etag);
                }
            });
            store.save();
        }
        return 0;
    }

    /** No callback reaches the app after this. */
    public void doUnbindCloudSyncService() {
        mIsUnbound = true;
        mExecutor.shutdown();
    }

    private void post(Runnable task) {
        if (!mIsUnbound) {
            mExecutor.execute(() -> {
                if (!mIsUnbound) {
                    task.run();
                }
            });
        }
    }

    private void download(CloudStore store, String dataType, int batchSize, int syncMode)
            throws SyncAplicationException {
        Map<String, CloudStore.Record> records = store.records(dataType);
        Map<String, CloudStore.Etag> etags = store.etags(dataType);
        if (syncMode == 1) {
            // Merge: the device is taken to hold nothing yet, so both sides meet as adds.
            etags.clear();
        }
        Map<String, String> luidByGuid = new HashMap<>();
        etags.forEach((luid, etag) -> luidByGuid.put(etag.guid, luid));
        List<SyncData> added = new ArrayList<>();
        List<SyncData> updated = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        records.forEach((guid, record) -> {
            String luid = luidByGuid.get(guid);
            if (record.deleted) {
                if (luid != null) {
                    deleted.add(luid);
                }
            } else if (luid == null) {
                added.add(toSyncData(null, guid, record));
            } else if (record.version > etags.get(luid).version) {
                updated.add(toSyncData(luid, guid, record));
            }
        });
        Map<String, Integer> counts = new HashMap<>();
        counts.put("add", added.size());
        counts.put("update", updated.size());
        counts.put("delete", deleted.size());
        mAdapter.onDownloadSyncStart(dataType, counts);

        List<UpdateResult> results = new ArrayList<>();
        for (List<SyncData> batch : batches(added, batchSize)) {
            results.addAll(mAdapter.updateStructData(dataType, batch, new ArrayList<>()));
        }
        for (List<SyncData> batch : batches(updated, batchSize)) {
            results.addAll(mAdapter.updateStructData(dataType, new ArrayList<>(), batch));
        }
        List<UnstructData> files = new ArrayList<>();
        for (UpdateResult result : results) {
            CloudStore.Record record = records.get(result.getGuid());
            if (result.getId() != null && record != null) {
                etags.put(result.getId(), new CloudStore.Etag(result.getGuid(), record.version));
            }
            if (result.getDownFileList() != null) {
                files.addAll(result.getDownFileList());
            }
        }
        if (!deleted.isEmpty()) {
            for (String luid : mAdapter.deleteData(dataType, deleted)) {
                etags.remove(luid);
            }
        }
        deliverFiles(store, dataType, files);
    }

    private void upload(CloudStore store, String dataType, int batchSize) throws SyncAplicationException {
        Map<String, CloudStore.Record> records = store.records(dataType);
        Map<String, CloudStore.Etag> etags = store.etags(dataType);
        List<LocalId> localIds = mAdapter.queryLocalIds(dataType, 0);
        Set<String> present = new HashSet<>();
        List<String> changed = new ArrayList<>();
        for (LocalId localId : localIds) {
            present.add(localId.getId());
            if (!etags.containsKey(localId.getId()) || localId.getDirty() == 1) {
                changed.add(localId.getId());
            }
        }
        List<String> gone = new ArrayList<>(etags.keySet());
        gone.removeAll(present);
        mAdapter.onUploadSyncStart(dataType);

        List<List<String>> batches = batches(changed, batchSize);
        if (batches.isEmpty() && !gone.isEmpty()) {
            batches.add(new ArrayList<>());
        }
        for (int index = 0; index < batches.size(); index++) {
            List<QueryResult> queryResults = mAdapter.dataQueryByID(dataType, batches.get(index));
            Map<String, byte[]> uploaded = fetchFiles(queryResults);
            List<SyncData> added = new ArrayList<>();
            List<SyncData> updated = new ArrayList<>();
            List<String> failedFiles = new ArrayList<>();
            for (QueryResult queryResult : queryResults) {
                String luid = queryResult.getId();
                CloudStore.Etag etag = etags.get(luid);
                String guid = etag != null ? etag.guid : UUID.randomUUID().toString();
                CloudStore.Record record = records.computeIfAbsent(guid, key -> new CloudStore.Record());
                record.data = queryResult.getData();
                record.recycleStatus = queryResult.getRecycleStatus();
                record.recycleTime = queryResult.getRecycleTime();
                record.deleted = false;
                record.version++;
                String unstructUuid = queryResult.getUnstruct_uuuid();
                if (queryResult.getFileList() != null) {
                    if (unstructUuid == null) {
                        unstructUuid = UUID.randomUUID().toString();
                    }
                    for (UnstructData file : queryResult.getFileList()) {
                        if (!storeFile(store, unstructUuid, file.getName(), uploaded.get(file.getName()))) {
                            failedFiles.add(luid);
                        }
                    }
                }
                record.unstructUuid = unstructUuid;
                etags.put(luid, new CloudStore.Etag(guid, record.version));
                (etag == null ? added : updated).add(new SyncData(luid, guid, null, unstructUuid,
                        record.recycleStatus, record.recycleTime));
            }
            List<String> deleted = index == batches.size() - 1 ? gone : new ArrayList<>();
            for (String luid : deleted) {
                CloudStore.Record record = records.get(etags.remove(luid).guid);
                if (record != null) {
                    record.deleted = true;
                    record.version++;
                }
            }
            Map<Integer, List<String>> result = new HashMap<>();
            if (!failedFiles.isEmpty()) {
                result.put(3001, failedFiles);
            }
            store.save();
            mAdapter.updateSyncResult(dataType, added, updated, deleted, result);
        }
    }

    private static SyncData toSyncData(String luid, String guid, CloudStore.Record record) {
        return new SyncData(luid, guid, record.data, record.unstructUuid, record.recycleStatus,
                record.recycleTime);
    }

    private static <T> List<List<T>> batches(List<T> list, int batchSize) {
        List<List<T>> batches = new ArrayList<>();
        for (int start = 0; start < list.size(); start += batchSize) {
            batches.add(new ArrayList<>(list.subList(start, Math.min(list.size(), start + batchSize))));
        }
        return batches;
    }

    /** Writes the files the cloud holds into the app's download zip, then tells the app which arrived. */
    private void deliverFiles(CloudStore store, String dataType, List<UnstructData> files)
            throws SyncAplicationException {
        List<UnstructData> succeeded = new ArrayList<>();
        List<UnstructData> failed = new ArrayList<>();
        if (!files.isEmpty()) {
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = APP_PROVIDER.buildUpon().appendPath("set_download_file").build();
            try (AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "rw");
                    ZipOutputStream zip = new ZipOutputStream(afd.createOutputStream())) {
                Set<String> names = new HashSet<>();
                for (UnstructData file : files) {
                    File source = store.file(String.valueOf(file.getUnstruct_uuid()), file.getName());
                    if (!source.isFile()) {
                        failed.add(file);
                        continue;
                    }
                    if (names.add(file.getName())) {
                        zip.putNextEntry(new ZipEntry(file.getName()));
                        zip.write(Files.readAllBytes(source.toPath()));
                        zip.closeEntry();
                    }
                    succeeded.add(file);
                }
            } catch (IOException | RuntimeException e) {
                SyncLog.e(TAG, "download zip not written: " + e);
                succeeded.clear();
                failed.clear();
                failed.addAll(files);
            }
            if (!succeeded.isEmpty() && resolver.update(uri, new ContentValues(), null, null) != 1) {
                failed.addAll(succeeded);
                succeeded.clear();
            }
        }
        mAdapter.onUnstructDataDownloadEnd(dataType, succeeded, failed, new HashMap<>(), false, files.size());
    }

    /** Reads the app's upload zip of the records that have files: entry name -> bytes. */
    private Map<String, byte[]> fetchFiles(List<QueryResult> queryResults) {
        Map<String, byte[]> files = new HashMap<>();
        List<String> luids = new ArrayList<>();
        for (QueryResult queryResult : queryResults) {
            if (queryResult.getFileList() != null) {
                luids.add(queryResult.getId());
            }
        }
        if (luids.isEmpty()) {
            return files;
        }
        Uri uri = APP_PROVIDER.buildUpon().appendPath("get_upload_files")
                .appendQueryParameter("raw_contact_ids", "[" + String.join(",", luids) + "]").build();
        try (AssetFileDescriptor afd = mContext.getContentResolver().openAssetFileDescriptor(uri, "r");
                ZipInputStream zip = new ZipInputStream(afd.createInputStream())) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                files.put(entry.getName(), zip.readAllBytes());
            }
        } catch (IOException | RuntimeException e) {
            SyncLog.e(TAG, "upload zip not read: " + e);
        }
        return files;
    }

    private static boolean storeFile(CloudStore store, String unstructUuid, String name, byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        File file = store.file(unstructUuid, name);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), bytes);
            return true;
        } catch (IOException e) {
            SyncLog.e(TAG, "file not stored: " + e);
            return false;
        }
    }
}

/*
 * Stand-in for the cloud service behind the cloud sync SDK (a server that can't be had here). It keeps the
 * cloud's records and files, and what this device holds of them (local id -> record and the version last
 * seen), in the app's storage (no_backup/hicloud). CloudSync works on it; its public static methods play
 * the far side: another device editing the cloud, the user's cloud switch, a cloud error.
 */
package com.huawei.android.hicloud.sync.logic;

import android.content.Context;

import com.huawei.android.hicloud.sync.util.SyncLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CloudStore implements Serializable {
    private static final String TAG = "CloudStore";

    private static CloudStore sStore;

    private transient File mDir;

    private int mSwitchState = 1;

    private int mNextError;

    private final HashMap<String, HashMap<String, Record>> mRecords = new HashMap<>();

    private final HashMap<String, HashMap<String, Etag>> mEtags = new HashMap<>();

    /** A cloud record; deleted records stay as tombstones so that every device learns of the delete. */
    static final class Record implements Serializable {
        String data;
        String unstructUuid;
        int recycleStatus = 2;
        long recycleTime;
        int version;
        boolean deleted;
    }

    /** What the device holds of a record: its guid and the record version it last saw. */
    static final class Etag implements Serializable {
        final String guid;
        final int version;

        Etag(String guid, int version) {
            this.guid = guid;
            this.version = version;
        }
    }

    static synchronized CloudStore of(Context context) {
        File dir = new File(context.getNoBackupFilesDir(), "hicloud");
        if (sStore == null || !dir.equals(sStore.mDir)) {
            sStore = new CloudStore();
            File file = new File(dir, "store");
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    sStore = (CloudStore) in.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    SyncLog.e(TAG, "cloud store unreadable: " + e);
                }
            }
            sStore.mDir = dir;
        }
        return sStore;
    }

    synchronized void save() {
        try {
            Files.createDirectories(mDir.toPath());
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mDir, "store")))) {
                out.writeObject(this);
            }
        } catch (IOException e) {
            SyncLog.e(TAG, "cloud store not saved: " + e);
        }
    }

    Map<String, Record> records(String dataType) {
        return mRecords.computeIfAbsent(dataType, type -> new HashMap<>());
    }

    Map<String, Etag> etags(String dataType) {
        return mEtags.computeIfAbsent(dataType, type -> new HashMap<>());
    }

    File file(String unstructUuid, String name) {
        return new File(new File(new File(mDir, "files"), unstructUuid), name);
    }

    /** The error the cloud answers the next sync pass with (0: none); it is answered once. */
    synchronized int takeError() {
        int error = mNextError;
        mNextError = 0;
        if (error != 0) {
            save();
        }
        return error;
    }

    static int getSwitchState(Context context) {
        return of(context).mSwitchState;
    }

    /** Another device adds a record; returns its guid. */
    public static synchronized String addRecord(Context context, String dataType, String data) {
        String guid = UUID.randomUUID().toString();
        Record record = new Record();
        record.data = data;
        record.version = 1;
        CloudStore store = of(context);
        store.records(dataType).put(guid, record);
        store.save();
        return guid;
    }

    /** Another device edits a record. */
    public static synchronized void editRecord(Context context, String dataType, String guid, String data) {
        CloudStore store = of(context);
        Record record = store.records(dataType).get(guid);
        record.data = data;
        record.version++;
        store.save();
    }

    /** Another device deletes a record. */
    public static synchronized void deleteRecord(Context context, String dataType, String guid) {
        CloudStore store = of(context);
        Record record = store.records(dataType).get(guid);
        record.deleted = true;
        record.version++;
        store.save();
    }

    /** Another device attaches a file (a photo) to a record. */
    public static synchronized void putFile(Context context, String dataType, String guid, String name,
            byte[] bytes) throws IOException {
        CloudStore store = of(context);
        Record record = store.records(dataType).get(guid);
        if (record.unstructUuid == null) {
            record.unstructUuid = UUID.randomUUID().toString();
        }
        File file = store.file(record.unstructUuid, name);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), bytes);
        record.version++;
        store.save();
    }

    /** The records the cloud holds, guid -> data. */
    public static synchronized Map<String, String> getRecords(Context context, String dataType) {
        Map<String, String> records = new HashMap<>();
        of(context).records(dataType).forEach((guid, record) -> {
            if (!record.deleted) {
                records.put(guid, record.data);
            }
        });
        return records;
    }

    /** How often a record was written to the cloud. */
    public static synchronized int getVersion(Context context, String dataType, String guid) {
        return of(context).records(dataType).get(guid).version;
    }

    /** The files of a record, name -> bytes. */
    public static synchronized Map<String, byte[]> getFiles(Context context, String dataType, String guid)
            throws IOException {
        CloudStore store = of(context);
        Map<String, byte[]> files = new HashMap<>();
        String unstructUuid = store.records(dataType).get(guid).unstructUuid;
        File[] list = unstructUuid == null ? null : store.file(unstructUuid, ".").getParentFile().listFiles();
        if (list != null) {
            for (File file : list) {
                files.put(file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
        return files;
    }

    /** The user turns the cloud sync switch of the address book on (1) or off (0). */
    public static synchronized void setSwitchState(Context context, int state) {
        CloudStore store = of(context);
        store.mSwitchState = state;
        store.save();
    }

    /** The cloud fails the next sync pass with this result code. */
    public static synchronized void failNextSync(Context context, int resultCode) {
        CloudStore store = of(context);
        store.mNextError = resultCode;
        store.save();
    }
}
